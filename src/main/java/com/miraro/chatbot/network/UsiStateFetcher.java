/*
 * Asks the server for the self-service setting tied to one data id. When the reply carries a
 * non-empty SelfServiceInterface value, it enables pinging on ChatSession and stores that value as
 * its app language.
 */
package com.miraro.chatbot.network;

import android.text.TextUtils;

import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.utils.LogBuffer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsiStateFetcher implements Runnable {
    private String dataId;

    public UsiStateFetcher(String id) {
        dataId = id;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        com.miraro.chatbot.entity.ChatSession hostConfig = ChatSession.getInstance().getHostConfig();
        params.put("apicode", "10");
        params.put("dataid", dataId);
        params.put("appKey", hostConfig.getAppKey());
        params.put("appId", hostConfig.getAppId());

        String req = "";
        HttpRequest httpRequest = new HttpRequest(req);
        httpRequest.writeForm(params);

        String result = httpRequest.readResponse();
        // An empty reply returns without logging and without touching the session.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            LogBuffer.getInstance().println("Elva GetUSIStateTask result:" + result);
            JSONObject jsonObject = new JSONObject(result);
            // getString throws JSONException when the key is missing, and the catch prints it. An
            // empty value is also ignored, and pingEnabled is never set back to false here.
            String langSetting = jsonObject.getString("SelfServiceInterface");
            if (langSetting != null && !langSetting.equals("")) {
                ChatSession.getInstance().pingEnabled = true;
                ChatSession.getInstance().appLanguage = langSetting;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
