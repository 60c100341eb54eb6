/*
 * Gives callers one entry point to the local FAQ and section tables, backed by a FaqSqlDao and a
 * SectionSqlStore. Reads go through isReady, which needs the session's faqTaskIdle flag set and
 * the stores created; otherwise they return null without querying. Writes (saveSections,
 * setHelpful) skip the idle check and only need the stores. If the stores cannot be created yet,
 * later calls try again, so an instance built before any activity exists starts working once one
 * is held.
 */
package com.miraro.chatbot.data;

import android.content.Context;

import com.miraro.chatbot.database.FaqDao;
import com.miraro.chatbot.database.SectionDao;
import com.miraro.chatbot.database.FaqSqlDao;
import com.miraro.chatbot.database.SectionSqlStore;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class ChatHistoryFacade {

    private boolean enabled;
    private FaqDao localSource;
    private SectionDao store;

    public ChatHistoryFacade() {
        enabled = init();
    }

    /**
     * Succeeds only while ActivityHolder holds an activity; the context is only checked for null,
     * and the DAOs are built without it. An exception during construction is printed and reported
     * as false, so the next call retries.
     */
    private boolean init(){
        boolean result = false;
        try {
            Context context = ActivityHolder.getActivity();
            if (context != null){
                localSource = new FaqSqlDao();
                store = new SectionSqlStore();
                result = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The session flag is checked first, so while it is clear no init retry happens and every read
     * returns null.
     */
    private boolean isReady(){
        boolean result = false;
        if (ChatSession.getInstance().faqTaskIdle){
            if (!enabled){
                enabled = init();
            }
            if (enabled){
                result = true;
            }
        }

        return result;
    }

    /**
     * The element type is the database model ChatSession, written out in full because the session
     * ChatSession is imported under that simple name.
     */
    public List<com.miraro.chatbot.database.model.ChatSession> getAllSections() {
        if (!isReady()){
            return null;
        }

        return store.getAllSections();
    }

    public List<com.miraro.chatbot.database.model.ChatSession> getSubSections(String sectionId) {
        if (!isReady()){
            return null;
        }
        return store.getSectionsByParentId(sectionId);
    }



    public List<FaqItem> searchByTitle(String query) {
        if (!isReady()){
            return null;
        }
        return localSource.searchByTitle(query);
    }

    public List<FaqItem> searchByBody(String query) {
        if (!isReady()){
            return null;
        }

        return localSource.searchByBody(query);
    }

    /**
     * Not gated on faqTaskIdle, so sections can be written while reads are refused; returns false
     * when the stores cannot be created.
     */
    public boolean saveSections(JSONArray sections) {
        if (!enabled){
            enabled = init();
        }
        if (!enabled){
            return false;
        }
        return store.insertSections(sections);
    }

    public com.miraro.chatbot.database.model.ChatSession getSection(String sectionId) {
        if (!isReady()){
            return null;
        }
        return store.getSectionById(sectionId);
    }


    public FaqItem getFaqById(String id) {
        if (!isReady()){
            return null;
        }
        return localSource.getFaqById(id);
    }

    public FaqItem getFaqByPublishId(String publishId) {
        if (!isReady()){
            return null;
        }
        return localSource.getFaqByPublishId(publishId);
    }

    public List<FaqItem> getFaqsBySection(String sectionId) {
        if (!isReady()){
            return null;
        }
        return localSource.getFaqsBySection(sectionId);
    }

    /**
     * The DAO takes the flag before the id, the reverse of this method's order.
     */
    public void setHelpful(String faqId, boolean isHelpful) {
        if (!enabled){
            enabled = init();
        }
        if (!enabled){
            return;
        }
        localSource.setHelpful(isHelpful, faqId);
    }
}
