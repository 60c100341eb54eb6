/*
 * Same gated facade shape over a FaqFormSqlDao and a SectionBasicSqlStore, but readiness follows
 * the session's faq2TaskIdle flag. getFaqsBySection returns null while that flag is clear or no
 * activity is held; saveSections only needs the stores and returns false if they cannot be built.
 */
package com.miraro.chatbot.data;

import android.content.Context;

import com.miraro.chatbot.database.FaqDao;
import com.miraro.chatbot.database.FaqFormSqlDao;
import com.miraro.chatbot.database.SectionBasicSqlStore;
import com.miraro.chatbot.database.SectionDao;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class ChatItemFacade {

    private boolean enabled ;
    private FaqDao localSource;
    private SectionDao store;

    public ChatItemFacade(){
        enabled = init();
    }

    /**
     * Needs a held activity; failures are printed and leave enabled false so later calls retry.
     */
    private boolean init(){
        boolean result = false;
        try {
            Context context = ActivityHolder.getActivity();
            if (context != null){
                localSource = new FaqFormSqlDao();
                store = new SectionBasicSqlStore();
                result = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    private boolean isReady(){
        boolean result = false;
        if (ChatSession.getInstance().faq2TaskIdle){
            if (!enabled){
                enabled = init();
            }
            if (enabled){
                result = true;
            }
        }

        return result;
    }

    public List<FaqItem> getFaqsBySection(String sectionId) {

        if (!isReady()){
            return null;
        }
        return localSource.getFaqsBySection(sectionId);
    }

    /**
     * Skips the idle check, so writes can happen while reads are refused.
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
}
