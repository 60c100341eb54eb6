package com.miraro.chatbot;

import com.miraro.chatbot.entity.ChatSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** A host's ChatListener that records every callback as "name: text". */
public class RecordingListener extends ChatListener {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    public volatile boolean shown = true;
    private volatile int showType;

    private void record(String name, Map<String, String> message) {
        if (message != null) {
            messages.add(message);
        }
        calls.add(name + ": " + (message == null ? "" : message.get("msg")));
    }

    /** Waits up to ten seconds for a call starting with the prefix. */
    public String await(String prefix) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    @Override public void onQuestion(String question) { calls.add("onQuestion: " + question); }
    @Override public void onChatMessage(Map<String, String> m, ArrayList<ChatSettings> tags) { record("onChatMessage", m); }
    @Override public void showMessage(Map<String, String> m, ArrayList<ChatSettings> tags) { record("showMessage", m); }
    @Override public void showQuestion(Map<String, String> m) { record("showQuestion", m); }
    @Override public void addMessage(Map<String, String> m) { record("addMessage", m); }
    @Override public void insertMessage(int type, Map<String, String> m) { record("insertMessage", m); }
    @Override public void addUserMessage(Map<String, String> m) { record("addUserMessage", m); }
    @Override public void onLoginSuccess() { calls.add("onLoginSuccess: "); }
    @Override public void refreshMessages() { calls.add("refreshMessages: "); }
    @Override public void refreshView() { calls.add("refreshView: "); }
    @Override public void showEvaluate(String feedback, String rateStore) { calls.add("showEvaluate: " + feedback + "," + rateStore); }
    @Override public void showFaqLike(String time, int isLike, String feedback) { calls.add("showFaqLike: " + time + "," + isLike + "," + feedback); }
    @Override public boolean isShown() { return shown; }
    @Override public void setShowType(int showType) { this.showType = showType; }
    @Override public int getShowType() { return showType; }
    @Override public void onUploadComplete(String url) { calls.add("onUploadComplete: " + url); }
    @Override public void updateActions(String actions, String replies) { calls.add("updateActions: " + actions); }
    @Override public boolean isConversationActive() { return false; }
    @Override public void sendChatMessage(String name, String id, HashMap message, int type) { calls.add("sendChatMessage: " + message.get("msg")); }
    @Override public void sendConversationMessage(String name, String id, HashMap message, int type) { calls.add("sendConversationMessage: " + message.get("msg")); }
}
