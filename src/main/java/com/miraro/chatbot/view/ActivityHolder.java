package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.session.ChatSession;

/**
 * Holds the host activity given to ChatSession.init and the chat screen while it is alive.
 */
public class ActivityHolder {
    /**
     * Plain static fields without synchronization. Each getter returns the last value set, which
     * is null until then.
     */
    private static Activity activity;
    private static ChatMainActivity chatActivity;

    public static void setActivity(Activity activity) {
        ActivityHolder.activity = activity;
    }

    /** The host activity. */
    public static Activity getActivity() {
        return activity;
    }

    public static void setChatActivity(ChatMainActivity chatActivity) {
        ActivityHolder.chatActivity = chatActivity;
    }

    /** The chat screen, or null when it is not open. */
    public static ChatMainActivity getChatActivity() {
        return chatActivity;
    }

    /** The listener handed in through ChatSession.setChatListener. */
    public static ChatListener getListener() {
        // Read from ChatSession on every call, so a listener set later is picked up.
        return ChatSession.getInstance().getChatListener();
    }
}
