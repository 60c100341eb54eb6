/*
 * Base of the MQTT commands: subclasses fill action and params in their constructors, and override
 * handleResponse to act on the reply JSON.
 */
package com.miraro.chatbot.message;

import com.miraro.chatbot.net.mqtt.JsonWrapper;

import java.util.Map;

/**
 * 所有Mqtt命令类的基础类
 */
public abstract class BaseCommand {
	protected String action;
	public Map<String, Object> params;

	/**
	 * 获取该命令的名称
	 * 
	 * @return 命令的名称
	 */
	public String getAction() {
		return action;
	}

	/**
	 * 接受并且处理应答
	 * 
	 * @param response json数据
	 */
	public void handleResponse(JsonWrapper response) {
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
