package com.miraro.chatbot.mqtt;

/**
 * Which MQTT chat client carries the chat.
 */
public class ABKCPMqttHelper {

    /** 0 or -1 selects MqttClient, any other value MqttManager. */
    public static int connectionType = 0;
}
