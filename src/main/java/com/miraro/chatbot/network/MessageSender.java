/*
 * Sends one command on a worker thread, through MqttClient when ABKCPMqttHelper.connectionType is
 * 0 or -1 and through MqttManager for any other value.
 */
package com.miraro.chatbot.network;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;

public class MessageSender implements Runnable {
    private BaseCommand message;

    public MessageSender(BaseCommand message) {
        this.message = message;
    }

    @Override
    public void run() {
        if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
            MqttClient mqttClient = MqttClient.getInstance();
            // The command is added to the client's pending requests before it is sent, so it is
            // already recorded when sendRequest runs.
            mqttClient.addPendingRequest(message);
            mqttClient.sendRequest(message);
        } else {
            MqttManager mqttClient = MqttManager.getInstance();
            mqttClient.addPendingRequest(message);
            mqttClient.sendRequest(message);
        }
    }
}
