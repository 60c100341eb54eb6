/*
 * Sends an "alice.chat.evaluate" rating with the star index, the selected options and a free-text
 * message. On reply it clears the session busy flag and passes the reply's "fb" text and
 * "rateStore" value to the chat activity and the listener.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 处理alice.chat.evaluate返回信息的类
 */
public final class ChatEvaluateCommand extends BaseCommand {
    public ChatEvaluateCommand(int index, JSONArray selectedData, String leaveMessage) {
        params = new HashMap<>();
        params.put("choose_list", selectedData);
        params.put("star_index", index);
        params.put("else_msg", leaveMessage);

        action = "alice.chat.evaluate";
    }

    @Override
    public void handleResponse(JsonWrapper json) {
        // The flag is cleared before the receiver checks, so it resets even when no activity or
        // listener is registered.
        ChatSession.getInstance().busy = false;
        if (ActivityHolder.getChatActivity() != null) {
            String msg = "";
            // A missing "fb" or "rateStore" key falls back to an empty string for that receiver.
            if (json.hasKey("fb")) {
                msg = json.getString("fb");
            }
            String rateStore = "";
            if (json.hasKey("rateStore")) {
                rateStore = json.getString("rateStore");
            }
            ActivityHolder.getChatActivity().showEvaluate(msg, rateStore);
        }
        if (ActivityHolder.getListener() != null) {
            String msg = "";
            if (json.hasKey("fb")) {
                msg = json.getString("fb");
            }
            String rateStore = "";
            if (json.hasKey("rateStore")) {
                rateStore = json.getString("rateStore");
            }
            ActivityHolder.getListener().showEvaluate(msg, rateStore);
        }
    }
}
