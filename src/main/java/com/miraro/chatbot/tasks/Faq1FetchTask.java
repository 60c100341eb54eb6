package com.miraro.chatbot.tasks;

import com.miraro.chatbot.data.ChatMessageFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ActivityUtils;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handles Faq1 fetching from the server. */
public class Faq1FetchTask implements Runnable {

  /** Language code */
  private String languageCode;

  /** Runs the task: Fetches Faq1 data from the server, retrying in English */
  @Override
  public void run() {
    try {
      Map<String, String> params = buildParams();
      if (requestFaqs(params)) return;
      languageCode = ActivityUtils.normalizeLocale(languageCode);
      // An English locale is not retried in English again.
      if (languageCode.toLowerCase().equals("en")) return;
      params.put("l", "en");
      requestFaqs(params);
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      // The idle flag is reset on every exit path.
      ChatSession.getInstance().faq1TaskIdle = true;
    }
  }

  /** Builds request parameters */
  private Map<String, String> buildParams() {
    ChatSettings settings = ChatSettings.getInstance();
    languageCode = settings.getLanguage();
    com.miraro.chatbot.entity.ChatSession hostConfig = ChatSession.getInstance().getHostConfig();
    Map<String, String> params = new HashMap<>();

    params.put("appid", hostConfig.getAppId());
    params.put("l", languageCode);
    params.put("faqkey", settings.getFaq1Key());
    params.put("sdkVersion", ChatConstants.version);
    return params;
  }

  /** Requests the Faq1 list */
  private boolean requestFaqs(Map<String, String> params) throws JSONException {
    String default_url;
    // Connection type 0 or -1 uses MqttClient. Other types use MqttManager.getFaq1Url as the URL.
    if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
      default_url = MqttClient.getFaq1Url();
    } else {
      default_url = MqttManager.getFaq1Url();
    }
    if (ChatUtils.isBlank(default_url)) {
      default_url = "https://faq-service.example/elva/api/faqs1";
    }
    HttpRequest request = new HttpRequest(default_url);
    request.writeForm(params);
    return handleResponse(request.readResponse());
  }

  /** Handles the Faq1 response */
  private boolean handleResponse(String responseStr) throws JSONException {
    if (ChatUtils.isBlank(responseStr)) return false;
    JSONObject json = new JSONObject(responseStr);
    // "0" means no refresh is needed, so stored messages are kept and the result is success.
    if (ChatUtils.equalsNullSafe("0", json.getString("isrefresh"))) return true;
    JSONArray jsonArray = json.getJSONArray("faqlist");
    boolean fetchSuccess = false;
    if (jsonArray != null) {
      ChatSession.getInstance().faq1TaskIdle = false;
      // The task is marked busy during the save. The key and language are stored only when the
      // list was saved, so a list that could not be saved is sent again.
      fetchSuccess = new ChatMessageFacade().saveSections(jsonArray);
      if (fetchSuccess) {
        ChatSettings.getInstance().saveFaq1Key(json.getString("faqkey"));
        PrefsHelper.putString(
            "sqliteFaqOPLanguage", ChatSession.getInstance().getSettings().getChatLanguage());
      }
    } else {
      // This flush branch is reachable only if getJSONArray returns null, which the org.json
      // library does not do.
      new ChatMessageFacade().flush();
    }
    return fetchSuccess;
  }
}
