/*
 * Restarts the chat session on whichever client ABKCPMqttHelper.connectionType selects: 0 or -1
 * selects MqttClient, and any other value selects MqttManager.
 */
package com.miraro.chatbot.network;

import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;

public class ConnectionStateUpdater implements Runnable {
    private int state;

    public ConnectionStateUpdater(int state) {
        this.state = state;
    }

    @Override
    public void run() {
        try {
            if (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) {
                MqttManager mqttClient = MqttManager.getInstance();
                // State 3 starts the session with true, and state 0 starts it with false. Any
                // other state does nothing.
                if (state == 3) {
                    mqttClient.startSession(true);
                } else if (state == 0) {
                    mqttClient.startSession(false);
                }
            } else {
                MqttClient mqttClient = MqttClient.getInstance();
                if (state == 3) {
                    mqttClient.startSession(true);
                } else if (state == 0) {
                    mqttClient.startSession(false);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any error from the clients, including an Error, from
            // escaping this thread.
            e.printStackTrace();
        }
    }
}
