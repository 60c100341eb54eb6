package com.miraro.chatbot.tasks;

import com.miraro.chatbot.data.ChatItemFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ActivityUtils;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Task for fetching FAQ2 data from the server. */
public class Faq2FetchTask implements Runnable {

  private String languageCode;

  /**
   * Fetches FAQ2 data from the server.
   */
  @Override
  public void run() {
    try {
      Map<String, String> params = buildParams();
      // Success, or an "isrefresh" of "0", skips the English retry.
      if (requestFaqs(params)) {
        return;
      }

      languageCode = ActivityUtils.normalizeLocale(languageCode);
      if (languageCode.toLowerCase().equals("en")) {
        return;
      }

      // Retry in English.
      params.put("l", "en");
      requestFaqs(params);
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      // The flag is always reset, even after a JSON error.
      ChatSession.getInstance().faq2TaskIdle = true;
    }
  }

  /**
   * Builds request parameters.
   *
   * @return The parameters map.
   */
  private Map<String, String> buildParams() {
    ChatSettings settings = ChatSettings.getInstance();
    languageCode = settings.getLanguage();
    Map<String, String> params = new HashMap<>();

    String appId = ChatSession.getInstance().getHostConfig().getAppId();
    params.put("appid", appId);
    params.put("l", languageCode);
    params.put("faqkey", settings.getFaq2Key());
    params.put("sdkVersion", ChatConstants.version);
    return params;
  }

  /**
   * Requests the FAQ2 list.
   * @param params
   */
  private boolean requestFaqs(Map<String, String> params) throws JSONException {
    String default_url;
    // Connection type 0 or -1 selects MqttClient's URL. Other types use MqttManager.getFaq2Url.
    if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
      default_url = MqttClient.getFaq2Url();
    } else {
      default_url = MqttManager.getFaq2Url();
    }
    if (ChatUtils.isBlank(default_url)) {
      default_url = "https://faq-service.example/elva/api/faqs2";
    }
    HttpRequest request = new HttpRequest(default_url);
    request.writeForm(params);
    return handleResponse(request.readResponse());
  }

  /**
   * Handles the FAQ2 response.
   * @param responseStr
   */
  private boolean handleResponse(String responseStr) throws JSONException {
    if (ChatUtils.isBlank(responseStr)) {
      return false;
    }

    JSONObject json = new JSONObject(responseStr);

    // "0" means nothing changed, and it counts as success. A missing key throws.
    if (ChatUtils.equalsNullSafe("0", json.getString("isrefresh"))) {
      return true;
    } else {
      // getJSONArray throws rather than returning null, so this null check never passes.
      JSONArray jsonArray = json.getJSONArray("faqlist");
      if (jsonArray == null) {
        return false;
      }

      // The flag is cleared only for the save, then restored in run's finally.
      ChatSession.getInstance().faq2TaskIdle = false;
      boolean fetchSuccess = new ChatItemFacade().saveSections(jsonArray);
      // The server key is stored only with the list, so a list that could not be saved is sent again.
      if (fetchSuccess) {
        ChatSettings.getInstance().saveFaq2Key(json.getString("faqkey"));
      }
      return fetchSuccess;
    }
  }
}
