/*
 * Fetches the FAQ list and stores it locally. run builds a form from the app id, the settings
 * language and the stored FAQ key, posts it to a URL picked by connection type, and passes the
 * reply to handleResponse. A false result, from a blank reply or a failed save, leads to one more
 * request in English unless the language already normalizes to "en". The shared
 * ChatSession.faqTaskIdle flag is cleared while a list is saved and set again when run ends.
 */
package com.miraro.chatbot.tasks;

import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ActivityUtils;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.utils.LogBuffer;
import com.miraro.chatbot.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqFetchTask implements Runnable {

  /** Language code */
  private String languageCode;

  /** Runs the task: Fetches FAQ data from the server, retrying in English */
  @Override
  public void run() {
    try {
      Map<String, String> params = buildParams();
      // An exception from the request or from parsing jumps to the catch, so it gets no English
      // retry.
      if (requestFaqs(params)) return;
      languageCode = ActivityUtils.normalizeLocale(languageCode);
      if (languageCode.toLowerCase().equals("en")) return;
      params.put("l", "en");
      requestFaqs(params);
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      // Runs on success, on failure and on exception, so the flag cleared before the save is
      // always set back.
      ChatSession.getInstance().faqTaskIdle = true;
    }
  }

  /** Builds request parameters */
  private Map<String, String> buildParams() {
    ChatSettings settings = ChatSettings.getInstance();
    // Kept in the field so run can check the language before retrying.
    languageCode = settings.getLanguage();
    Map<String, String> params = new HashMap();
    String appId = ChatSession.getInstance().getHostConfig().getAppId();
    params.put("appid", appId);
    params.put("l", languageCode);
    // The key is replaced only after a list is saved.
    params.put("faqkey", settings.getFaqKey());
    params.put("sdkVersion", ChatConstants.version);
    return params;
  }

  /** Requests the FAQ list */
  private boolean requestFaqs(Map<String, String> params) throws JSONException {
    String default_url;
    // Connection type 0 or -1 uses MqttClient's URL and other types use MqttManager's. A blank URL
    // falls back to the fixed default.
    if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1)
      default_url = MqttClient.getFaqUrl();
    else default_url = MqttManager.getFaqUrl();
    if (ChatUtils.isBlank(default_url)) default_url = "https://faq-service.example/elva/api/faqs";
    HttpRequest request = new HttpRequest(default_url);
    request.writeForm(params);
    return handleResponse(request.readResponse());
  }

  /** Handles the response from the FAQ request */
  private boolean handleResponse(String responseStr) throws JSONException {
    if (ChatUtils.isBlank(responseStr)) return false;
    JSONObject json = new JSONObject(responseStr);
    // Pending messages are stored before the isrefresh check, so they are kept even when no new
    // list follows.
    if (json.has("msgs")) {
      JSONArray msgsJsonArray = json.optJSONArray("msgs");
      if (msgsJsonArray.length() > 0) ChatMqttUtils.setPendingMsgs(msgsJsonArray.toString());
      LogBuffer.getInstance().println("Elva SendFaqTask msgs：" + msgsJsonArray.toString());
    }
    // "0" counts as success and leaves the stored list and key unchanged.
    if (ChatUtils.equalsNullSafe("0", json.getString("isrefresh"))) return true;
    JSONArray jsonArray = json.getJSONArray("faqlist");
    if (jsonArray == null) return false;
    ChatSession.getInstance().faqTaskIdle = false;
    boolean fetchSuccess = new ChatHistoryFacade().saveSections(jsonArray);
    // The new key is saved only with the list, so a list that could not be saved is sent again.
    if (fetchSuccess) {
      ChatSettings.getInstance().saveFaqKey(json.getString("faqkey"));
      PrefsHelper.putString(
          "sqliteFaqLanguage", ChatSession.getInstance().getSettings().getChatLanguage());
    }
    return fetchSuccess;
  }
}
