/*
 * Sends a login request with caller-supplied params and handles the reply by re_type, which
 * defaults to 1. Type 2 passes the reply to MessageReceiver and reports login success. Type 1
 * records the private-chat reply and may replay the "msgs" history as question and answer bubbles;
 * in VIP mode it also saves the returned id and asks the views to refresh. Per history entry,
 * readAlicekm, readMessageFields, readUrl2 and readActions fill the instance fields that
 * dispatchLoginMessage then copies into a map, so they must run first.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginCommand extends BaseCommand {
    /**
     * Takes "0" to "3" per history entry; readAlicekm resets it to "0" before reading.
     */
    private String commentStatus = "0";
    private String message;
    private Long timeMillis;
    private String urlTitle;
    private String urlContent;
    private String url2Title;
    private String url2Content;
    private String url2Type;
    private String url2Id;
    private String actionStr;
    private String replyStr;
    /**
     * Returned by receiveChatPrivate for re_type 1 and saved by finishSession as the chat
     * timestamp in VIP mode.
     */
    private long msgId;

    /**
     * The caller's map is stored by reference as the request params.
     */
    public LoginCommand(Map<String, Object> params) {
        this.params = params;
        action = "login";
    }

    /**
     * Setting loginMessageShown stops later re_type 1 replies from replaying history once
     * ElvaChat.isReady holds. Tags are passed as null, and there is no FaqInfoTask path here, so
     * url2 entries are shown directly.
     */
    private void dispatchLoginMessage(ChatMainActivity mainActivity, ChatListener listener) {
        ElvaChat.loginMessageShown = true;
        Map<String, String> map = new HashMap<>();
        map.put("timeStamp", Long.toString(timeMillis));
        map.put("msg", message);
        map.put("commentStatus", commentStatus);
        map.put("urlTitle", urlTitle);
        map.put("urlContent", urlContent);
        map.put("url2Title", url2Title);
        map.put("url2Content", url2Content);
        map.put("url2Type", url2Type);
        map.put("url2Id", url2Id);
        map.put("actionStr", actionStr);
        map.put("replyStr", replyStr);

        if(mainActivity != null)
            mainActivity.showMessage(map, null);
        if(listener != null)
            listener.showMessage(map, null);
    }

    /**
     * Passes false to receiveChatPrivate, where the re_type 1 path passes true, and ignores the
     * returned value.
     */
    private void applyLoginResult(ChatMainActivity mainActivity, ChatListener listener, JsonWrapper json) {
        MessageReceiver.getInstance().receiveChatPrivate(json, false);
        if (mainActivity != null) {
            mainActivity.onLoginSuccess();
        }
        if(listener != null){
            listener.onLoginSuccess();
        }
    }

    /**
     * Example: actions (a1,r1) and (a2,r2) give actionStr "a1|a2" and replyStr "r1|r2"; null
     * entries add nothing.
     */
    private void readActions(JsonWrapper actionsWrapper) {
        StringBuilder action = new StringBuilder();
        StringBuilder reply = new StringBuilder();
        List<JsonWrapper> actions = actionsWrapper.getJsonObjectList("actions");
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                JsonWrapper object = actions.get(i);
                if (object != null) {
                    action.append(object.getString("action"));
                    if (i != actions.size() - 1) {
                        action.append("|");
                    }

                    reply.append(object.getString("reply"));
                    if (i != actions.size() - 1) {
                        reply.append("|");
                    }
                }
            }
        }
        actionStr = action.toString();
        replyStr = reply.toString();
    }

    /**
     * "msgs" is read twice: once as raw text, saved as pending outside VIP mode when non-empty,
     * and once as an object list to replay. The caller checks that the key exists, and both the
     * text and the list must be non-null here.
     */
    private void handleMessages(JsonWrapper json, ChatMainActivity mainActivity, ChatListener listener) {
        boolean vipMode = ChatSession.getInstance().isVipMode();
        String msgs = json.getString("msgs");
        if (!vipMode && msgs.length() > 0) {
            ChatMqttUtils.setPendingMsgs(msgs);
        }

        List<JsonWrapper> gmList = json.getJsonObjectList("msgs");
        for (int i = 0; i< gmList.size(); i++) {
            JsonWrapper gm = gmList.get(i);
            if (gm == null) {
                continue;
            }
            // The question bubble comes before the answer. An entry with a question but an empty
            // or missing msg shows only the question.
            dispatchQuestion(mainActivity, listener, gm);

            if (!gm.hasKey("msg") || gm.getString("msg").equals("")) {
                continue;
            }
            // These reads overwrite the shared fields for this entry before dispatchLoginMessage
            // copies them.
            readAlicekm(gm);
            readMessageFields(gm);
            readUrl2(gm);
            readActions(gm);
            dispatchLoginMessage(mainActivity, listener);
        }
    }

    /**
     * Does anything only in VIP mode, setting refreshPending on each receiver before calling
     * refreshMessages.
     */
    private void finishSession(ChatMainActivity mainActivity, ChatListener listener) {
        if (ChatSession.getInstance().isVipMode()) {
            ChatSettings.getInstance().saveGmChatTimestamp(Long.toString(msgId));
            if(mainActivity != null)
                mainActivity.refreshPending = true;
            if(listener != null)
                listener.refreshPending = true;

            if(mainActivity != null)
                mainActivity.refreshMessages();
            if(listener != null)
                listener.refreshMessages();
        }
    }

    /**
     * An entry without a question, or with an empty one, shows nothing. The presence of an imgFlag
     * key, whatever its value, marks the bubble with "1".
     */
    private void dispatchQuestion(ChatMainActivity mainActivity, ChatListener listener, JsonWrapper gm) {
        if (!gm.hasKey("question") || gm.getString("question").equals("")) {
            return;
        }

        String question = gm.getString("question");
        Map<String, String> messageBundle = new HashMap<>();
        messageBundle.put("msg", question);

        if (gm.hasKey("imgFlag")) {
            messageBundle.put("imgFlag", "1");
        }

        if(mainActivity != null)
            mainActivity.showQuestion(messageBundle);

        if(listener != null)
            listener.showQuestion(messageBundle);
    }

    /**
     * Maps a FAQ isLike value to commentStatus: "1" becomes "2", "2" becomes "3", and anything
     * else becomes "1". A non-FAQ type, or none, becomes "0".
     */
    private void readAlicekm(JsonWrapper json) {
        // Resetting here keeps one history entry's status from carrying into the next. Example:
        // {"type":"faq","isLike":"2"} gives "3".
        commentStatus = "0";
        if (!json.hasKey("alicekm")) {
            return;
        }
        JsonWrapper comAlicekm = json.getJsonObject("alicekm");
        if (!comAlicekm.hasKey("type")) {
            return;
        }

        if (comAlicekm.getString("type")
                .equals("faq")) {
            if (comAlicekm.hasKey("isLike")) {
                switch (comAlicekm.getString("isLike")) {
                    case "1":
                        commentStatus = "2";
                        break;
                    case "2":
                        commentStatus = "3";
                        break;
                    default:
                        commentStatus = "1";
                        break;
                }
            } else {
                commentStatus = "1";
            }
        } else {
            commentStatus = "0";
        }
    }

    /**
     * An entry without timeMillis gets the current clock time, so the bundle always has a
     * timestamp.
     */
    private void readMessageFields(JsonWrapper json) {
        message = json.getString("msg");
        timeMillis = json.getLong("timeMillis");
        if (timeMillis == null) {
            timeMillis = System.currentTimeMillis();
        }

        // Reset per entry so a url from an earlier entry does not leak into one without a url.
        urlTitle = urlContent = null;
        JsonWrapper url = json.getJsonObject("url");
        if(url != null){
            urlTitle = url.getString("title");
            urlContent = url.getString("content");
        }
    }

    private void readUrl2(JsonWrapper json) {
        // Reset per entry for the same reason, so an entry without url2 sends nulls.
        url2Title = url2Content = url2Type = url2Id = null;
        JsonWrapper url2 = json.getJsonObject("url2");
        if(url2 != null){
            url2Title = url2.getString("title");
            url2Content = url2.getString("content");
            url2Type = url2.getString("type");
            url2Id = url2.getString("id");
        }
    }

    @Override
    public void handleResponse(JsonWrapper json) {
        // re_type defaults to 1 when absent; values other than 1 and 2 do nothing.
        int reType = 1;
        if (json.getInteger("re_type") != null) {
            reType = json.getInteger("re_type");
        }

        ChatMainActivity mainActivity = ActivityHolder.getChatActivity();
        ChatListener listener = ActivityHolder.getListener();
        if (reType == 2) {
            applyLoginResult(mainActivity, listener, json);
        } else if (reType == 1) {
            msgId = MessageReceiver.getInstance().receiveChatPrivate(json, true);

            // Before ElvaChat.isReady, history is replayed on every qualifying reply; afterwards,
            // only if no login message was shown yet. The auto-reconnect flag suppresses it in
            // both cases.
            if (!ElvaChat.isReady) {
                if (json.hasKey("msgs") && !ChatMqttUtils.getAutoReconnect()) {
                    handleMessages(json, mainActivity, listener);
                }
            } else {
                if (json.hasKey("msgs")
                        && !ChatMqttUtils.getAutoReconnect()
                        && !ElvaChat.loginMessageShown) {
                    handleMessages(json, mainActivity, listener);
                }
            }
            // Runs for every re_type 1 reply, whether or not history was replayed.
            finishSession(mainActivity, listener);
        }
    }
}
