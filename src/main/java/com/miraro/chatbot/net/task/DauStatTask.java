/*
 * Builds a dau form from the session's app and device ids, the SDK version and the language, posts
 * it to a points url and prints the server's reply. The url comes from whichever connection
 * manager connectionType selects, and the fallback url is fixed per instance, so a subclass can
 * send the report to another host.
 */
package com.miraro.chatbot.net.task;

import android.content.Context;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.DeviceInfo;
import com.miraro.chatbot.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the daily active user to the points url of the init response, or to the default one
 * before the first init answer.
 */
public class DauStatTask implements Runnable {
    private final Context context;
    private final String defaultUrl;

    public DauStatTask(Context context) {
        this(context, "https://service.example/elva/api/point");
    }

    /**
     * Package-private so a subclass can pass its own fallback url and a null context.
     */
    DauStatTask(Context context, String defaultUrl) {
        this.context = context;
        this.defaultUrl = defaultUrl;
    }

    @Override
    public void run() {
        // A connectionType of 0 or -1 reads the url held by MqttClient; any other value reads the
        // one MqttManager holds.
        String url = (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1)
                ? MqttClient.getPointUrl() : MqttManager.getPointUrl();
        if (ChatUtils.isBlank(url)) {
            url = defaultUrl;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", "dau");
        params.put("appId", ChatSession.getInstance().getHostConfig().getAppId());
        params.put("deviceid", ChatSession.getInstance().getDeviceIds().getDeviceId());
        params.put("sdkVersion", ChatConstants.version);
        params.put("l", ChatSettings.getInstance().getLanguage());
        // Without a context, as in the proxy report, the device info field is left out of the
        // form.
        if (context != null) {
            params.put("gameInfo", DeviceInfo.getDeviceInfoString(context));
        }
        HttpRequest request = new HttpRequest(url);
        request.writeForm(params);
        System.out.println("Elva DauStatTask result:" + request.readResponse());
    }
}
