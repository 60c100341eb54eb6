/*
 * Reads the stored device token and, when there is one, posts it with the app id, device id and
 * SDK version to the token endpoint of the api domain, then prints the reply.
 */
package com.miraro.chatbot.net.task;

import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the push device token given to ChatSession.setDeviceToken to the api domain.
 */
public class FcmTokenTask implements Runnable {

    @Override
    public void run() {
        String token = ChatSession.getInstance().getHostConfig().getDeviceToken();
        // A blank token ends the run before any request, so nothing is sent until a token has been
        // set.
        if (ChatUtils.isBlank(token)) {
            System.out.println("Elva FcmTokenTask token null");
            return;
        }
        // This is the same choice the points report makes: connectionType 0 or -1 takes
        // MqttClient's domain and other values take MqttManager's, and a blank result falls back
        // to the built-in host.
        String domain = (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1)
                ? MqttClient.getApiDomain() : MqttManager.getApiDomain();
        if (ChatUtils.isBlank(domain)) {
            domain = "service.example";
        }
        Map<String, String> params = new HashMap<>();
        params.put("appId", ChatSession.getInstance().getHostConfig().getAppId());
        params.put("deviceid", ChatSession.getInstance().getDeviceIds().getDeviceId());
        params.put("token", token);
        params.put("sdkVersion", ChatConstants.version);
        HttpRequest request = new HttpRequest("https://" + domain + "/elva/api/token");
        request.writeForm(params);
        System.out.println("Elva FcmTokenTask result:" + request.readResponse());
    }
}
