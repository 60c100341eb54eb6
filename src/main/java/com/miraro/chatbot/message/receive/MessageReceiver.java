package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the private chat with the agents that a login response carries, and splits messages
 * into their text and image parts.
 */
public class MessageReceiver {
    private static final MessageReceiver instance = new MessageReceiver();
    private static final Pattern WORD = Pattern.compile("\\S+");

    public static MessageReceiver getInstance() {
        return instance;
    }

    /**
     * Shows the "chat_private" object of a login response ({"msgs":[{"msg","time","nickname"}]}):
     * a message with a nickname is an agent's, one without it the user's own question.
     *
     * @param all true to show every message, false only those newer than the saved chat time
     * @return the time of the newest message, or the saved chat time when none is newer
     */
    public long receiveChatPrivate(JsonWrapper json, boolean all) {
        // Starts from the saved chat time, so with nothing newer that time is returned unchanged.
        long newest = ChatSettings.getInstance().getGmChatTimestamp();
        String chatPrivate = json.getString("chat_private");
        if (ChatUtils.isBlank(chatPrivate)) {
            return newest;
        }
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener listener = ActivityHolder.getListener();
        // Fixed copy of the saved time: the filter compares against it, not against the running
        // newest.
        long saved = newest;
        try {
            JSONArray msgs = new JSONObject(chatPrivate).optJSONArray("msgs");
            // A missing "msgs" array shows nothing.
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
                JSONObject msg = msgs.getJSONObject(i);
                // A missing time reads as 0, so such a message is shown only when all is true.
                long time = msg.optLong("time");
                if (!all && time <= saved) {
                    continue;
                }
                // With all true, older messages are shown too, but the result never drops below
                // the saved time.
                newest = Math.max(newest, time);
                for (Map<String, String> part : parseMessageWithImages(msg.optString("msg"), time)) {
                    // The mere presence of "nickname", even empty, makes the message an agent's.
                    if (msg.has("nickname")) {
                        part.put("nickname", msg.optString("nickname"));
                        // The chat screen and the listener each get every part; either may be
                        // absent.
                        if (chatActivity != null) {
                            chatActivity.addUserMessage(part);
                        }
                        if (listener != null) {
                            listener.addUserMessage(part);
                        }
                    } else {
                        if (chatActivity != null) {
                            chatActivity.showQuestion(part);
                        }
                        if (listener != null) {
                            listener.showQuestion(part);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newest;
    }

    /**
     * Splits a message into entries with "msg" and "timeStamp": each image url is an entry of its
     * own with "imgFlag" "1", the text between them another. "see http://h/a.png ok" gives "see",
     * the image and "ok".
     */
    public static List<Map<String, String>> parseMessageWithImages(String msg, long time) {
        List<Map<String, String>> parts = new ArrayList<>();
        if (msg == null) {
            return parts;
        }
        // Start of the text not yet emitted; it moves past each image url found.
        int textStart = 0;
        Matcher matcher = WORD.matcher(msg);
        while (matcher.find()) {
            if (isImageUrl(matcher.group())) {
                // Text before the image comes first, then the image itself.
                addPart(parts, msg.substring(textStart, matcher.start()).trim(), time, false);
                addPart(parts, matcher.group(), time, true);
                textStart = matcher.end();
            }
        }
        // The text after the last image, or the whole message when it has none.
        addPart(parts, msg.substring(textStart).trim(), time, false);
        return parts;
    }

    private static void addPart(List<Map<String, String>> parts, String text, long time, boolean image) {
        // Empty text is dropped, so a blank message gives an empty list.
        if (text.isEmpty()) {
            return;
        }
        Map<String, String> part = new HashMap<>();
        part.put("msg", text);
        // Every part of one message carries the same time stamp.
        part.put("timeStamp", Long.toString(time));
        if (image) {
            part.put("imgFlag", "1");
        }
        parts.add(part);
    }

    /** Whether the text is a url whose path ends with one of the image extensions. */
    public static boolean isImageUrl(String text) {
        // Text without "://" is never an image url, whatever its ending.
        if (ChatUtils.isBlank(text) || !text.contains("://")) {
            return false;
        }
        // Lower-cased so that "A.PNG" matches the extension "png".
        String path = text.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        for (String extension : ChatConstants.imageExtensions) {
            if (path.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
