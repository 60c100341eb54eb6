/*
 * Wraps a FaqModuleSqlDao and a SectionImageSqlStore behind the session's faq1TaskIdle flag. Reads
 * and flush go through isReady and yield null or do nothing until that flag is set and a held
 * activity has let the stores be created. saveSections bypasses the flag and only needs the
 * stores.
 */
package com.miraro.chatbot.data;

import android.content.Context;

import com.miraro.chatbot.database.FaqDao;
import com.miraro.chatbot.database.FaqModuleSqlDao;
import com.miraro.chatbot.database.SectionDao;
import com.miraro.chatbot.database.SectionImageSqlStore;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class ChatMessageFacade {

    private boolean enabled ;
    private FaqDao localSource;
    private SectionDao store;

    public ChatMessageFacade() {
        enabled = init();
    }

    /**
     * Construction happens only when ActivityHolder returns an activity; exceptions are printed
     * and reported as false, so isReady and saveSections retry on later calls.
     */
    private boolean init(){
        boolean result = false;
        try {
            Context context = ActivityHolder.getActivity();
            if (context != null){
                localSource = new FaqModuleSqlDao();
                store = new SectionImageSqlStore();
                result = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * With faq1TaskIdle clear this returns false without attempting init.
     */
    private boolean isReady(){
        boolean result = false;
        if (ChatSession.getInstance().faq1TaskIdle){
            if (!enabled){
                enabled = init();
            }
            if (enabled){
                result = true;
            }
        }

        return result;
    }

    public List<com.miraro.chatbot.database.model.ChatSession> getAllSections() {
        if (!isReady()){
            return null;
        }

        return store.getAllSections();
    }

    public List<FaqItem> getFaqsBySection(String sectionId) {
        if (!isReady()){
            return null;
        }
        return localSource.getFaqsBySection(sectionId);
    }



    public boolean saveSections(JSONArray sections) {
        if (!enabled){
            enabled = init();
        }
        if (!enabled){
            return false;
        }
        return store.insertSections(sections);
    }


    public FaqItem getFaqById(String id) {
        if (!isReady()){
            return null;
        }
        return localSource.getFaqById(id);
    }

    /**
     * Clears stored sections only when ready; otherwise the call is dropped without notice.
     */
    public void flush() {
        if (!isReady()){
            return;
        }
        store.clearSections();
    }
}
