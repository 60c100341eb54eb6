package com.miraro.chatbot;

import com.miraro.chatbot.entity.ChatSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's caller hands one in through ChatSession.setChatListener to get what the chat screen
 * gets: the SDK calls both, from worker threads.
 */
public abstract class ChatListener {

    /** Set when the history must be shown again; refreshMessages clears it. */
    public boolean refreshPending;

    /** The local robot had no answer to this question. */
    public abstract void onQuestion(String question);

    /** An answer of the local robot, with its tags. */
    public abstract void onChatMessage(Map<String, String> message, ArrayList<ChatSettings> tags);

    /** An answer of the server robot, or a robot message of the history, with its tags. */
    public abstract void showMessage(Map<String, String> message, ArrayList<ChatSettings> tags);

    /** A question the user asked earlier, from the history. */
    public abstract void showQuestion(Map<String, String> message);

    /** A message pushed by the server. */
    public abstract void addMessage(Map<String, String> message);

    /** A message of an agent; type 1 starts the conversation with the agent. */
    public abstract void insertMessage(int type, Map<String, String> message);

    /** A message sent by an agent under a nickname. */
    public abstract void addUserMessage(Map<String, String> message);

    /**
     * Called from worker threads like every other method here; touching views needs a switch to
     * the UI thread.
     */
    public abstract void onLoginSuccess();

    /**
     * Expected to redraw only while refreshPending is set, clearing it first, as the chat screen
     * does.
     */
    public abstract void refreshMessages();

    /**
     * Redraws at once, whatever refreshPending holds.
     */
    public abstract void refreshView();

    /** The answer to a rating: the feedback text and whether to ask for a store review. */
    public abstract void showEvaluate(String feedback, String rateStore);

    /** The answer to a like of the FAQ answer sent at timeMillis. */
    public abstract void showFaqLike(String timeMillis, int isLike, String feedback);

    /**
     * Whether the listener's chat view is currently visible.
     */
    public abstract boolean isShown();

    /**
     * The chat screen keeps its own show type and sets it back to 0 on every resume.
     */
    public abstract void setShowType(int showType);

    public abstract int getShowType();

    /** An image was uploaded to this url. */
    public abstract void onUploadComplete(String url);

    /** The actions and replies of the last robot answer, each list joined with "|". */
    public abstract void updateActions(String actions, String replies);

    /** Whether the user talks to an agent rather than to the robot. */
    public abstract boolean isConversationActive();

    /** Sends a message of the user to the robot. */
    public abstract void sendChatMessage(String userName, String userId, HashMap message, int type);

    /** Sends a message of the user to the agent. */
    public abstract void sendConversationMessage(String userName, String userId, HashMap message, int type);
}
