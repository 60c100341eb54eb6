/*
 * Builds an "alice.message.chat" request from user text and turns the reply JSON into a flat
 * string map plus a tag list. That map goes to the chat activity and the listener held by
 * ActivityHolder. handleResponse runs the read steps in order and then dispatchMessage, which
 * reads the instance fields they set. Fields live on the object, so a value a reply leaves out can
 * keep the previous reply's value. A reply carrying a "feedback" key is skipped entirely.
 */
package com.miraro.chatbot.message.receive;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.net.task.FaqInfoTask;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理alice.message.chat返回信息的类
 */
public final class ChatAnswerCommand extends BaseCommand {
	public ChatAnswerCommand(String message, String imgFlag, boolean isNoSessionMessage) {
		params = new HashMap<>();
		params.put("msg", message);
		
		// equals is called on imgFlag, so it must be non-null; only "1" is forwarded, and any
		// other value leaves the key out.
		if(imgFlag.equals("1")){
			params.put("imgFlag", imgFlag);
		}

		if(isNoSessionMessage){
			params.put("answer_type", "wildcard");
		}

		action = "alice.message.chat";
	}

	/**
	 * Set to "1" by readAlicekm when the reply's alicekm type is "faq", otherwise "0".
	 */
	private String commentStatus = "0";
	private String message = "";
	private String question = "";
	private String urlTitle = "";
	private String urlContent = "";
	private String url2Title = "";
	private String url2Content = "";
	private String url2Type = "";
	private String url2Id = "";
	private Long timeMillis;
	private String replyType;
	private JsonWrapper url2Json;
	private String actionStr = "";
	private String replyStr = "";
	
	/**
	 * Holds only the current reply's tags, because handleResponse clears it before readTags. The
	 * same list instance is passed to showMessage on every dispatch.
	 */
	private ArrayList<ChatSettings> tags = new ArrayList<>();

	/**
	 * Each non-null receiver is handled on its own. A url2 block whose type is not "9" starts a
	 * FaqInfoTask on a new thread instead of showing the message directly; otherwise the bundle
	 * and tags are shown at once. With both receivers present and such a url2 block, two tasks
	 * start.
	 */
	private void dispatch(Map<String, String> messageBundle) {
		ChatMainActivity mainActivity = ActivityHolder.getChatActivity();
		ChatListener listener = ActivityHolder.getListener();

		if(mainActivity != null){
			if(url2Json != null && !ChatUtils.equalsNullSafe("9", url2Type)){
				FaqInfoTask task = new FaqInfoTask(messageBundle);
				new Thread(task,"窗口一").start();
			} else {
				mainActivity.showMessage(messageBundle, tags);
			}
		}
		if(listener != null){
			if(url2Json != null && !ChatUtils.equalsNullSafe("9", url2Type)){
				FaqInfoTask task = new FaqInfoTask(messageBundle);
				new Thread(task,"窗口一").start();
			} else {
				listener.showMessage(messageBundle, tags);
			}
		}
	}

	/**
	 * A missing alicekm object or a missing type key returns early and leaves commentStatus as it
	 * was.
	 */
	private void readAlicekm(JsonWrapper json) {
		if (!json.hasKey("alicekm")) {
			return;
		}

		JsonWrapper comAlicekm = json.getJsonObject("alicekm");
		if (!comAlicekm.hasKey("type")) {
			return;
		}

		if (comAlicekm.getString("type")
				.equals("faq")) {
			commentStatus = "1";
		} else {
			commentStatus = "0";
		}
	}

	private void dispatchMessage() {
		Map<String, String> messageBundle = new HashMap<>();
		messageBundle.put("timeStamp", Long.toString(timeMillis));
		messageBundle.put("msg", message);
		messageBundle.put("commentStatus", commentStatus);
		messageBundle.put("urlTitle", urlTitle);
		messageBundle.put("urlContent", urlContent);
		messageBundle.put("url2Title", url2Title);
		messageBundle.put("url2Content", url2Content);
		messageBundle.put("url2Type", url2Type);
		messageBundle.put("url2Id", url2Id);
		messageBundle.put("actionStr", actionStr);
		messageBundle.put("replyStr", replyStr);
		messageBundle.put("replyType", replyType);
		messageBundle.put("question", question);

		// Only the last tag is written into the bundle; earlier tags reach the receiver only
		// through the tags list.
		if (tags != null && tags.size() > 0) {
			ChatSettings settings = tags.get(tags.size() - 1);
			messageBundle.put("tagName", settings.getTagName());
			messageBundle.put("tagId", String.valueOf(settings.getTagId()));
		}

		dispatch(messageBundle);
	}

	/**
	 * replyType is "1" only when the alicekm type is "wildcard"; an absent alicekm gives "0".
	 * Example: {"alicekm":{"type":"faq"}} gives replyType "0" and commentStatus "1".
	 */
	private void readReplyType(JsonWrapper json) {
		JsonWrapper alicekm = json.getJsonObject("alicekm");
		if (alicekm != null) {
			String type = alicekm.getString("type");
			if (type != null && type.equals("wildcard")) {
				replyType = "1";
			} else{
				replyType = "0";
			}
		} else {
			replyType = "0";
		}
	}

	/**
	 * msg, question and timeMillis are overwritten on every reply. The url title and content
	 * change only when a "url" object is present.
	 */
	private void readMessageFields(JsonWrapper json) {
		message = json.getString("msg");
		question = json.getString("question");
		timeMillis = json.getLong("timeMillis");

		JsonWrapper url = json.getJsonObject("url");
		if(url != null){
			urlTitle = url.getString("title");
			urlContent = url.getString("content");
		}
	}

	/**
	 * url2Json is reassigned on every call, and dispatch uses it to choose between FaqInfoTask and
	 * direct display. The four url2 strings change only when the object is present.
	 */
	private void readUrl2(JsonWrapper json) {
		url2Json = json.getJsonObject("url2");
		if (url2Json != null) {
			url2Title = url2Json.getString("title");
			url2Content = url2Json.getString("content");
			url2Type = url2Json.getString("type");
			url2Id = url2Json.getString("id");
		}
	}
	
	/**
	 * Null entries are skipped; each remaining entry becomes one ChatSettings with the entry's
	 * name and integer id.
	 */
	private void readTags(JsonWrapper json) {
		List<JsonWrapper> tagJsonWrapperList = json.getJsonObjectList("tags");
		if (tagJsonWrapperList != null) {
			for (int i = 0; i < tagJsonWrapperList.size(); i++) {
				JsonWrapper object = tagJsonWrapperList.get(i);
				if (object != null) {
					ChatSettings settings = new ChatSettings();
					settings.setTagName(object.getString("name"));
					settings.setTagId(object.getInteger("id"));
					tags.add(settings);
				}
			}
		}
	}

	/**
	 * Joins the "action" and "reply" values of every action into two parallel pipe-separated
	 * strings. Example: [{action:a1,reply:r1},{action:a2,reply:r2}] gives "a1|a2" and "r1|r2".
	 */
	private void readActions(JsonWrapper json) {
		StringBuilder actionBuilder = new StringBuilder();
		StringBuilder replyBuilder = new StringBuilder();
		List<JsonWrapper> actions = json.getJsonObjectList("actions");
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				JsonWrapper object = actions.get(i);
				if (object != null) {
					actionBuilder.append(object.getString("action"));
					if (i != actions.size() - 1) {
						actionBuilder.append("|");
					}

					replyBuilder.append(object.getString("reply"));
					if (i != actions.size() - 1) {
						replyBuilder.append("|");
					}
				}
			}
		}
		actionStr = actionBuilder.toString();
		replyStr = replyBuilder.toString();
	}

	@Override
	public void handleResponse(JsonWrapper json) {
		// This returns before tags.clear, so a feedback reply changes no field.
		if (json.hasKey("feedback")) {
			return;
		}

		// readUrl2 and the other read steps must finish before dispatchMessage, which builds the
		// bundle from the fields they set.
		tags.clear();
		readAlicekm(json);
		readReplyType(json);
		readMessageFields(json);
		readUrl2(json);
		readActions(json);
		readTags(json);
		dispatchMessage();
	}
}
