/*
 * Sends the user's VIP details once as a JSON POST and only logs the reply. postVipInfo builds an
 * object from the constructor fields plus the SDK version and the current language from
 * ChatSettings, posts it, and returns the response, or an empty string if anything throws; execute
 * prints the result.
 */
package com.miraro.chatbot.network;

import android.text.TextUtils;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.HttpRequest;

import org.json.JSONObject;

public class SetVipTask implements Runnable{

    private String userName;
    private String userId;
    private String tags;
    private String appId;

    public SetVipTask(String userName, String userId, String tags, String appId) {
        this.userName = userName;
        this.userId = userId;
        this.tags = tags;
        this.appId = appId;
    }

    private void execute() {
        try {
            String result = postVipInfo();
            if (TextUtils.isEmpty(result)) {
                System.out.println("Elva SendSetVIPTask result: null "+ result);
            } else {
                System.out.println("Elva SendSetVIPTask result:"+ result);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts as an empty string, so a failure before readResponse still returns non-null, which
     * execute treats as an empty result.
     */
    private String postVipInfo() {
        String result = "";
        try {
            String url = "https://service.example/elva/api/vipinfo";
            JSONObject vipObj = new JSONObject();
            vipObj.put("userName", userName);
            vipObj.put("", userId);
            vipObj.put("tags", tags);
            vipObj.put("appId", appId);
            vipObj.put("sdkVersion", ChatConstants.version);
            vipObj.put("", ChatSettings.getInstance().getLanguage());

            HttpRequest request = new HttpRequest(url);
            request.postJson(vipObj);
            result =request.readResponse();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Errors are printed and never reach the thread running this task.
     */
    @Override
    public void run() {
        try {
            execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


}
