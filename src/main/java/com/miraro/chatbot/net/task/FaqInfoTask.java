package com.miraro.chatbot.net.task;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fills a url2 reply with the title and body of its FAQ from the local store, then shows it on the
 * chat screen and the listener. A command starts one task per view with the same reply: the first
 * task shows it on both, the others find it shown.
 */
public class FaqInfoTask implements Runnable {
    /**
     * Synchronized because tasks may run on several threads. The keys are weak, so an entry goes
     * once its reply is no longer held. Keys are compared with equals, so two reply maps with the
     * same entries count as one reply.
     */
    private static final Map<Map<String, String>, Boolean> shown =
            Collections.synchronizedMap(new WeakHashMap<Map<String, String>, Boolean>());
    private final Map<String, String> reply;

    public FaqInfoTask(Map<String, String> messageBundle) {
        this.reply = messageBundle;
    }

    @Override
    public void run() {
        // put returns the earlier value, so a non-null result means another task already claimed
        // this reply. Claiming before showing lets exactly one task show it.
        if (shown.put(reply, Boolean.TRUE) != null) {
            return;
        }
        // A copy is filled in, because changing the shared reply would change its hash while it is
        // a key in shown.
        Map<String, String> messageBundle = new HashMap<>(reply);
        FaqItem faq = new ChatHistoryFacade().getFaqById(messageBundle.get("url2Id"));
        // Without a stored FAQ, the reply keeps its own url2 title and content.
        if (faq != null && faq.getFaqId() != null) {
            messageBundle.put("url2Title", faq.getTitle());
            // The stored FAQ body becomes the url2 content
            messageBundle.put("url2Content", faq.getBody());
        }
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener listener = ActivityHolder.getListener();
        // Either target may be null; the message goes to whichever is present.
        if (chatActivity != null) {
            chatActivity.showMessage(messageBundle, null);
        }
        if (listener != null) {
            listener.showMessage(messageBundle, null);
        }
    }
}
