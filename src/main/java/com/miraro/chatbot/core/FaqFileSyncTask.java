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
		if (TextUtils.isEmpty(result)) {
			FaqSync.fetchFaqList();
			FaqSync.fetchFaqOpList();
		} else {
			try {
				JSONObject resultJson = new JSONObject(result);
				String locale = resultJson.optString("");
				if (ChatUtils.isBlank(locale)) {
					locale = "";
				}
				String myAimlFileName = resultJson.optString("faqFileName");
				myAimlFileName = myAimlFileName.replace("\"", "");
				String oplist = resultJson.optString("OperFileName");
				oplist = oplist.replace("\"", "");
				String aimlFileName = resultJson
						.optString("storyAimlFileName");// aimlFileName 故事
				aimlFileName = aimlFileName.replace("\"", "");
				String faqaimlFileName = resultJson.optString("faqAimlFileName");
				faqaimlFileName = faqaimlFileName.replace("\"", "");

				String sourcename = FileDownloadUtil.buildAimlFileName(
						aimlFileName, true);
				String picturename = FileDownloadUtil.buildAimlFileName(
						faqaimlFileName, false);

				System.out.println("Elva SendSwitchLanRequestTask result:"
						+ result);

				if (!ChatUtils.isBlank(locale)
						&& !ChatUtils.isBlank(faqaimlFileName)) {
					FaqSync.syncAimlFaq(locale, faqaimlFileName, sourcename,
							picturename);
				}

				FaqSync.syncFaq(locale, myAimlFileName);

				FaqSync.syncFaqOp(locale, oplist);

				FaqSync.syncAiml(locale, aimlFileName, sourcename, picturename);
			} catch (JSONException e) {
				FaqSync.fetchFaqList();
				FaqSync.fetchFaqOpList();
				e.printStackTrace();
			}
		}
	}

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

	private String getServerUrl() {
		String userName = (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) ? MqttManager.getUserName()
				: MqttClient.getHost();
		if (ChatUtils.isBlank(userName)) {
			userName = "service-host.example";
		}
		return "https://" + userName + "/elva/form/GetFaqFileNames";
	}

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
