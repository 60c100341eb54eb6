/*
 * Sends an "alice.message.chat" request and turns each reply into a string map of message fields
 * plus a tag list for the chat activity and listener from ActivityHolder. handleResponse first
 * clears MqttManager.pendingLogin, then drops replies that carry "feedback". It then runs the read
 * steps, each storing into instance fields, before dispatchMessage builds the map from those
 * fields. Unlike ChatAnswerCommand, it also forwards the alicekm type and id. Fields persist on
 * the object, so a key a reply leaves out can keep the earlier reply's value.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.net.task.FaqInfoTask;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理alice.message.chat返回信息的类
 */
public final class ChatMessageCommand extends BaseCommand {
    private Long timeMillis;
    /**
     * Cleared at the start of each handled reply, then refilled by readTags. The same list
     * instance is passed to showMessage.
     */
    private ArrayList<ChatSettings> tags = new ArrayList<>();
    private JsonWrapper url2Json;
    private String replyType;

    /**
     * equals is called on imgFlag, so it must be non-null; only "1" adds the imgFlag key.
     */
    public ChatMessageCommand(String text, String imgFlag, boolean isNoSessionMessage) {
        params = new HashMap<>();
        params.put("msg", text);
        if (imgFlag.equals("1")) {
            params.put("imgFlag", imgFlag);
        }

        if (isNoSessionMessage) {
            params.put("answer_type", "wildcard");
        }

        action = "alice.message.chat";
    }

    private String message = "";
    private String question = "";
    private String commentStatus = "0";
    private String urlTitle = "";
    private String urlContent = "";
    private String url2Title = "";
    private String url2Content = "";
    private String url2Type = "";
    private String url2Id = "";
    private String actionStr = "";
    private String replyStr = "";
    /**
     * The raw alicekm type and id, set only when alicekm has a type; otherwise they keep earlier
     * values and are still sent in the bundle.
     */
    private String alicekmType = "";
    private String alicekmId = "";

    /**
     * For each non-null receiver, a url2 block whose type is not "9" is handed to a FaqInfoTask on
     * a new thread; otherwise the message and tags are shown at once. When both receivers exist,
     * such a reply starts two tasks.
     */
    private void dispatch(Map<String, String> messageBundle) {
        ChatMainActivity mainActivity = ActivityHolder.getChatActivity();
        ChatListener listener = ActivityHolder.getListener();
        if (mainActivity != null) {
            if (url2Json != null && !ChatUtils.equalsNullSafe("9", url2Type)) {
                FaqInfoTask task = new FaqInfoTask(messageBundle);
                new Thread(task,"窗口一").start();
            } else {
                mainActivity.showMessage(messageBundle, tags);
            }
        }
        if (listener != null) {
            if (url2Json != null && !ChatUtils.equalsNullSafe("9", url2Type)) {
                FaqInfoTask task = new FaqInfoTask(messageBundle);
                new Thread(task,"窗口一").start();
            } else {
                listener.showMessage(messageBundle, tags);
            }
        }
    }

    /**
     * A missing alicekm, a null object or a missing type returns early, leaving commentStatus,
     * alicekmType and alicekmId unchanged.
     */
    private void readAlicekm(JsonWrapper json) {
        if (!json.hasKey("alicekm")) {
            return;
        }

        JsonWrapper comAlicekm = json.getJsonObject("alicekm");
        if (comAlicekm == null || !comAlicekm.hasKey("type")) {
            return;
        }

        alicekmType = comAlicekm.getString("type");
        alicekmId = comAlicekm.getString("id");
        // Example: type "faq" gives commentStatus "1"; type "wildcard" gives "0" here and
        // replyType "1" in readReplyType.
        if (comAlicekm.getString("type")
                .equals("faq")) {
            commentStatus = "1";
        } else {
            commentStatus = "0";
        }
    }

    /**
     * Builds the bundle that receivers read; timeStamp is the reply's timeMillis written as
     * decimal text.
     */
    private void dispatchMessage() {
        Map<String, String> messageBundle = new HashMap<>();
        messageBundle.put("timeStamp", Long.toString(timeMillis));
        messageBundle.put("msg", message);
        messageBundle.put("commentStatus", commentStatus);
        messageBundle.put("urlTitle", urlTitle);
        messageBundle.put("urlContent", urlContent);
        messageBundle.put("url2Title", url2Title);
        messageBundle.put("url2Content", url2Content);
        messageBundle.put("url2Type", url2Type);
        messageBundle.put("url2Id", url2Id);
        messageBundle.put("actionStr", actionStr);
        messageBundle.put("replyStr", replyStr);
        messageBundle.put("replyType", replyType);
        messageBundle.put("question", question);
        messageBundle.put("alicekmType", alicekmType);
        messageBundle.put("alicekmId", alicekmId);

        // Only the last tag's name and id go into the bundle; the full list travels separately.
        if (tags != null && tags.size() > 0) {
            ChatSettings settings = tags.get(tags.size() - 1);
            messageBundle.put("tagName", settings.getTagName());
            messageBundle.put("tagId", String.valueOf(settings.getTagId()));
        }

        dispatch(messageBundle);
    }

    /**
     * replyType is "1" only for alicekm type "wildcard"; it is "0" for any other type or when
     * alicekm is absent.
     */
    private void readReplyType(JsonWrapper json) {
        JsonWrapper alicekm = json.getJsonObject("alicekm");
        if (alicekm != null) {
            String type = alicekm.getString("type");
            if (type != null && type.equals("wildcard")) {
                replyType = "1";
            } else {
                replyType = "0";
            }
        } else {
            replyType = "0";
        }
    }

    /**
     * msg, question and timeMillis are overwritten on every reply. The url title and content
     * change only when a "url" object exists.
     */
    private void readMessageFields(JsonWrapper json) {
        message = json.getString("msg");
        question = json.getString("question");
        timeMillis = json.getLong("timeMillis");

        JsonWrapper url = json.getJsonObject("url");
        if(url != null){
            urlTitle = url.getString("title");
            urlContent = url.getString("content");
        }
    }

    /**
     * url2Json is reassigned on every reply and later decides the FaqInfoTask path. The url2
     * strings update only when it is present.
     */
    private void readUrl2(JsonWrapper json) {
        url2Json = json.getJsonObject("url2");
        if (url2Json != null) {
            url2Title = url2Json.getString("title");
            url2Content = url2Json.getString("content");
            url2Type = url2Json.getString("type");
            url2Id = url2Json.getString("id");
        }
    }

    /**
     * Null entries are skipped; each other entry becomes a ChatSettings from its "name" and
     * integer "id".
     */
    private void readTags(JsonWrapper json) {
        List<JsonWrapper> tagJsonWrapperList = json.getJsonObjectList("tags");
        if (tagJsonWrapperList != null) {
            for (int i = 0; i < tagJsonWrapperList.size(); i++) {
                JsonWrapper object = tagJsonWrapperList.get(i);
                if (object != null) {
                    ChatSettings settings = new ChatSettings();
                    settings.setTagName(object.getString("name"));
                    settings.setTagId(object.getInteger("id"));
                    tags.add(settings);
                }
            }
        }
    }

    /**
     * Joins each action's "action" and "reply" into parallel pipe-separated strings. Example: two
     * actions (a1,r1) and (a2,r2) give "a1|a2" and "r1|r2".
     */
    private void readActions(JsonWrapper json) {
        StringBuilder actionBuilder = new StringBuilder();
        StringBuilder replyBuilder = new StringBuilder();
        List<JsonWrapper> actions = json.getJsonObjectList("actions");
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                JsonWrapper object = actions.get(i);
                if (object != null) {
                    actionBuilder.append(object.getString("action"));
                    if (i != actions.size() - 1) {
                        actionBuilder.append("|");
                    }

                    replyBuilder.append(object.getString("reply"));
                    if (i != actions.size() - 1) {
                        replyBuilder.append("|");
                    }
                }
            }
        }
        actionStr = actionBuilder.toString();
        replyStr = replyBuilder.toString();
    }

    @Override
    public void handleResponse(JsonWrapper json) {
        // Cleared for every reply, including feedback replies that return right after.
        MqttManager.pendingLogin = false;

        // 有反馈就不显示文本消息
        if (json.hasKey("feedback")) {
            // This return comes before tags.clear, so nothing from a feedback reply reaches the
            // fields.
            return;
        }

        // Clearing first keeps tags from piling up across replies, since readTags only appends.
        tags.clear();
        readAlicekm(json);
        readReplyType(json);
        readMessageFields(json);
        readUrl2(json);
        readActions(json);
        readTags(json);
        dispatchMessage();
    }
}
