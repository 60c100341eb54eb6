/*
 * Builds a FAQ page url and opens it in the browser. The base url comes from whichever chat client
 * ABKCPMqttHelper.connectionType selects, and the query carries app id, FAQ id, section and
 * language. The intent is started from the chat screen when one is registered, else from
 * ActivityHolder's current activity.
 */
package com.miraro.chatbot.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the FAQ pages of the init response's show url in the browser.
 */
public class WebLauncher {

    /** Told when the session has started. */
    public interface UiCallback {
        void onStart();
    }

    /**
     * Opens the FAQ page of one FAQ in its section.
     */
    public static void openQa(String faqId, String section) {
        // Types 0 and -1 read MqttClient's url; any other type reads MqttManager's.
        String showUrl = (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1)
                ? MqttClient.getShowUrl() : MqttManager.getShowUrl();
        Activity activity = ActivityHolder.getChatActivity() != null
                ? ActivityHolder.getChatActivity() : ActivityHolder.getActivity();
        // Does nothing when there is no url or no activity to start from.
        if (ChatUtils.isBlank(showUrl) || activity == null) {
            return;
        }
        // LinkedHashMap keeps the query parameters in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appId", ChatSession.getInstance().getHostConfig().getAppId());
        params.put("faqId", faqId);
        params.put("section", section);
        params.put("l", ChatSettings.getInstance().getLanguage());
        String url = ChatUtils.buildUrl(showUrl + "?", params);
        // A failure to start the intent, such as no app handling the url, is printed and
        // swallowed.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
