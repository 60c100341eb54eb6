package com.miraro.chatbot.net.task;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills a url2 reply with the title and body of its FAQ from the local store, then shows it.
 */
public class FaqInfoTask implements Runnable {
    private final Map<String, String> messageBundle;

    public FaqInfoTask(Map<String, String> messageBundle) {
        this.messageBundle = new HashMap<>(messageBundle);
    }

    @Override
    public void run() {
        FaqItem faq = new ChatHistoryFacade().getItemA(messageBundle.get("url2Id"));
        if (faq != null && faq.getFaqId() != null) {
            messageBundle.put("url2Title", faq.getTitle());
            // FaqSqlDao keeps the body in the item's section id
            messageBundle.put("url2Content", faq.getSectionId());
        }
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener listener = ActivityHolder.getListener();
        if (chatActivity != null) {
            chatActivity.showMessage(messageBundle, null);
        }
        if (listener != null) {
            listener.showMessage(messageBundle, null);
        }
    }
}
