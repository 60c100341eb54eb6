package com.miraro.chatbot.utils;

/**
 * Constants
 */
public class ChatConstants {

	/**
	 * SDK version
	 */
	public static String version = "1.4.4";

	/**
	 * Image extensions supported by the SDK
	 */
	public static final String[] imageExtensions = { "png", "jpg", "jpeg", "gif" };
}
