package com.miraro.chatbot.database;

import com.miraro.chatbot.database.model.ChatSession;

import java.util.List;

import org.json.JSONArray;

public interface SectionDao {
    /**
     * get section by given section id.
     *
     * @param sectionId section id
     * @return section information
     */
    ChatSession getSectionById(String sectionId);

    /**
     * get all sections.
     *
     * @return list of sections
     */
    List<ChatSession> getAllSections();
    /**
     * Returns whether the inserted sections call for a refresh.
     */
    boolean insertSections(JSONArray body);
    /**
     * Lists the sections under a given parent.
     */
    List<ChatSession> getSectionsByParentId(String parentId);
    /**
     * Removes every stored section.
     */
    void clearSections();
}
