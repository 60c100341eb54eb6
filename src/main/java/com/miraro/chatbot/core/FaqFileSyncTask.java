/*
 * A Runnable that clears ElvaChat.isReady and then refreshes the bot's FAQ and AIML resources. It
 * posts the app id and language as a form to the GetFaqFileNames endpoint, reads the resource root
 * and four file names from the JSON response, and passes them to FaqSync. An empty response or
 * invalid JSON falls back to FaqSync.fetchFaqList and fetchFaqOpList.
 */
package com.miraro.chatbot.core;

import android.text.TextUtils;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.FaqSync;
import com.miraro.chatbot.utils.FileDownloadUtil;
import com.miraro.chatbot.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqFileSyncTask implements Runnable {

	private void sync() {
		String result = requestFileNames();
		System.out.println("Elva SendSwitchLanRequestTask result:" + result);
		// An empty response, including a failed request that returns nothing, uses the list fetch
		// path instead of file sync.
		if (TextUtils.isEmpty(result)) {
			FaqSync.fetchFaqList();
			FaqSync.fetchFaqOpList();
		} else {
			try {
				JSONObject resultJson = new JSONObject(result);
				String resourceRoot = resultJson.optString("");
				if (ChatUtils.isBlank(resourceRoot)) {
					resourceRoot = "";
				}
				String faqFileName = resultJson.optString("faqFileName");
				// Quote characters are stripped from each name; optString returns an empty string
				// for a missing key, so replace never sees null.
				faqFileName = faqFileName.replace("\"", "");
				String operFileName = resultJson.optString("OperFileName");
				operFileName = operFileName.replace("\"", "");
				String storyAimlFileName = resultJson
						.optString("storyAimlFileName");// storyAimlFileName 故事
				storyAimlFileName = storyAimlFileName.replace("\"", "");
				String faqAimlFileName = resultJson.optString("faqAimlFileName");
				faqAimlFileName = faqAimlFileName.replace("\"", "");

				// Local AIML names are built before any sync runs, story with flag true and FAQ
				// with flag false, because syncAimlFaq and syncAiml both take the pair.
				String storyAimlLocalName = FileDownloadUtil.buildAimlFileName(
						storyAimlFileName, true);
				String faqAimlLocalName = FileDownloadUtil.buildAimlFileName(
						faqAimlFileName, false);

				System.out.println("Elva SendSwitchLanRequestTask result:"
						+ result);

				// Only the AIML FAQ sync is skipped when the root or its file name is blank; the
				// three calls below run even with blank names.
				if (!ChatUtils.isBlank(resourceRoot)
						&& !ChatUtils.isBlank(faqAimlFileName)) {
					FaqSync.syncAimlFaq(resourceRoot, faqAimlFileName, storyAimlLocalName,
							faqAimlLocalName);
				}

				FaqSync.syncFaq(resourceRoot, faqFileName);

				FaqSync.syncFaqOp(resourceRoot, operFileName);

				FaqSync.syncAiml(resourceRoot, storyAimlFileName, storyAimlLocalName, faqAimlLocalName);
			} catch (JSONException e) {
				FaqSync.fetchFaqList();
				FaqSync.fetchFaqOpList();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the response body exactly as readResponse gives it, which sync treats as empty or as
	 * JSON.
	 */
	private String requestFileNames() {
		Map<String, String> params = new HashMap<String, String>();
		String appId = ChatSession.getInstance().getHostConfig().getAppId();
		params.put("appId", appId);
		String lang = ChatSettings.getInstance().getLanguage();
		params.put("", lang);

		HttpRequest request = new HttpRequest(getServerUrl());
		request.writeForm(params);
		System.out
				.println("Elva SendSwitchLanRequestTask setInitReqData getReqUrl:"
						+ getServerUrl() + "appId:" + appId + "" + lang);
		return request.readResponse();
	}

	/**
	 * connectionType values other than 0 and -1 take the domain from MqttManager, while 0 and -1
	 * use MqttClient; for example, 2 selects MqttManager. A blank domain falls back to the fixed
	 * host.
	 */
	private String getServerUrl() {
		String apiDomain = (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) ? MqttManager.getApiDomain()
				: MqttClient.getApiDomain();
		if (ChatUtils.isBlank(apiDomain)) {
			apiDomain = "service-host.example";
		}
		return "https://" + apiDomain + "/elva/form/GetFaqFileNames";
	}

	/**
	 * Clearing isReady first keeps ElvaChat reported as not ready while the sync runs; any
	 * exception is printed and otherwise ignored.
	 */
	@Override
	public void run() {
		try {
			ElvaChat.isReady = false;
			sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
