/*
 * Sends an "alice.chat.read" receipt with the given time string; the reply is accepted and
 * ignored.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;

import java.util.HashMap;

/**
 * 处理alice.chat.read返回信息的类
 */
public final class ReadReceiptCommand extends BaseCommand {
    /**
     * The time is sent as the string given, without parsing.
     */
    public ReadReceiptCommand(String time) {
        params = new HashMap<String, Object>();
        params.put("time", time);

        action = "alice.chat.read";
    }

    @Override
    public void handleResponse(JsonWrapper json) {

    }
}
