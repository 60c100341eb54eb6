/*
 * Builds a "logout" request carrying the rating type, feedback text, session messages and optional
 * tags, and clears buffered logs while being built. The reply sets mqttTypeStatus to 6, logs it,
 * and disconnects through the client chosen by ABKCPMqttHelper.connectionType.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.utils.LogBuffer;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 处理logout返回信息的类
 */
public final class LogoutCommand extends BaseCommand {
	public LogoutCommand(int starIndex, String leaveMessage, JSONArray dmSessionData, JSONArray selectedData) {
		params = new HashMap<>();
		params.put("feedback", leaveMessage);
		params.put("type", starIndex);
		params.put("session_msgs", dmSessionData);
		// Tags are sent only when the array is non-null and non-empty.
		if(selectedData != null && selectedData.length() > 0){
			params.put("tags", selectedData);
		}
		action = "logout";
		LogBuffer.clearLogs();
	}
	
	@Override
	public void handleResponse(JsonWrapper json) {
		MqttManager.mqttTypeStatus = 6;
		LogBuffer.getInstance().println("Elva CBLogoutCommand handleResponse mqttTypeStatus:" + MqttManager.mqttTypeStatus);
		// connectionType 0 or -1 disconnects through MqttClient; any other value uses MqttManager.
		if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
			MqttClient.getInstance().disconnect();
		} else {
			MqttManager.getInstance().disconnectMqtt();
		}
	}
}
