package com.miraro.chatbot.database;

import com.miraro.chatbot.database.model.FaqItem;

import java.util.List;

public interface FaqDao {
    /**
     * get faq by given content id.
     *
     * @param contentId content id
     * @return faq message or null if not exists.
     */
    FaqItem getFaqById(String contentId);
    /**
     * Stores 1 when helpful and -1 when not; rows start at 0, so 0 means not yet rated.
     */
    void setHelpful(boolean helpful,String id);
    /**
     * get faq by given publish id.
     *
     * @param publishId publish id
     * @return faq message or null if not exists.
     */
    FaqItem getFaqByPublishId(String publishId);
    /**
     * get all faqs in a given section as short version.
     *
     * @param sectionId section id
     * @return faq list, messages carry no body
     */
    List<FaqItem> getFaqsBySection(String sectionId);
    /**
     * Matches the key anywhere in the title among valid faqs; implementations may return an empty
     * list.
     */
    List<FaqItem> searchByTitle(String key);
    /**
     * Matches the key anywhere in the body among valid faqs; implementations may return an empty
     * list.
     */
    List<FaqItem> searchByBody(String key);
}
