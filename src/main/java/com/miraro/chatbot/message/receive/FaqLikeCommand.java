/*
 * Sends an "alice.faq.like" vote for a message identified by its timestamp. On reply it forwards
 * the echoed timestamp, the vote as an int and any "feedback" text to the chat activity and the
 * listener.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.HashMap;

/**
 * 处理alice.faq.like返回信息的类
 */
public final class FaqLikeCommand extends BaseCommand {

    public FaqLikeCommand(String isLike, String timeMillis) {
        params = new HashMap<String,Object>();
        params.put("isLike", isLike);
        // timeMillis must be a decimal long; Long.parseLong throws NumberFormatException
        // otherwise, before action is set.
        long time = Long.parseLong(timeMillis);
        params.put("timeMillis", time);

        action = "alice.faq.like";
    }

    @Override
    public void handleResponse(JsonWrapper json) {
        if (ActivityHolder.getChatActivity() != null) {
            long timeMillis = json.getLong("timeMillis");
            String isLike = json.getString("isLike");
            String feedBack = "";
            if (json.hasKey("feedback")) {
                feedBack = json.getString("feedback");
            }
            // The reply's isLike must be a decimal integer string; for example, "1" becomes 1, and
            // anything unparsable makes Integer.parseInt throw.
            int like = Integer.parseInt(isLike);
            ActivityHolder.getChatActivity().showFaqLike(Long.toString(timeMillis), like, feedBack);
        }
        if (ActivityHolder.getListener() != null) {
            long timeMillis = json.getLong("timeMillis");
            String isLike = json.getString("isLike");
            String feedBack = "";
            if (json.hasKey("feedback")) {
                feedBack = json.getString("feedback");
            }
            int like = Integer.parseInt(isLike);
            ActivityHolder.getListener().showFaqLike(Long.toString(timeMillis), like, feedBack);
        }
    }
}
