/*
 * Builds a "chat.private" request with the message and optional image flag; replies are ignored.
 * When the session is not busy, the constructor drains buffered logs into a JSON string parameter
 * and marks the session busy.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.LogBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理chat.private返回信息的类
 */
public class ChatPrivateCommand extends BaseCommand {
	public ChatPrivateCommand(String message, String imgFlag) {
		params = new HashMap<String,Object>();
		params.put("msg", message);
		
		// equals is called on imgFlag, so it must be non-null; only "1" is sent.
		if(imgFlag.equals("1")){
			params.put("imgFlag", imgFlag);
		}

		action = "chat.private";

		// Once busy is set, later commands carry no logs until something clears it, such as the
		// ChatEvaluateCommand response.
		if(!ChatSession.getInstance().busy){
			// 附带上历史log
			ArrayList<HashMap> logs = LogBuffer.drainLogs();
			if(logs != null && logs.size() > 0){
				params.put("logs", ChatUtils.toJsonString(logs));
			}
			ChatSession.getInstance().busy = true;
		}
	}
	
	@Override
	public void handleResponse(JsonWrapper json) {

	}
}
