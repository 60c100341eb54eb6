package com.miraro.chatbot.view.view;

/**
 * The keyword of the current FAQ search; ChatUtils.sortByRank ranks FAQ bodies by how often it
 * occurs in them.
 */
public class SeparatorConstants {
    /**
     * Global and mutable, and "" until a search sets it.
     */
    public static String separator = "";
}
