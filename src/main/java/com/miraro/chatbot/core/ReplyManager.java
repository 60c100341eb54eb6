/*
 * A singleton that turns reply JSON from ElvaChat into flat string maps for the UI. handleReply
 * walks the reply array, parses each entry with the parse methods into instance fields, and
 * dispatches each map with the tag list to the chat activity and the listener. getInstance resets
 * those fields on every call, so parsed state lasts only until the next getInstance.
 * handleDebugJson stores a reply array as pending messages, and sendFeedback passes JSON to a
 * LoginCommand.
 */
package com.miraro.chatbot.core;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.message.receive.LoginCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyManager {
	/**
	 * Created lazily on the first getInstance call, without synchronization.
	 */
	private static ReplyManager mInstance;
	private String message;
	private String urlTitle;
	private String urlContent;
	private String url2Title;
	private String url2Content;
	private String url2Type;
	private String url2Extra;
	private String actionStr;
	private String replyStr;
	/**
	 * Not cleared by reset; only handleReply clears it, and it grows across all entries of one
	 * reply.
	 */
	private ArrayList<ChatSettings> tags = new ArrayList<ChatSettings>();

	/**
	 * Holds "1" or "0", starting as "0" after each reset.
	 */
	private String commentStatus = "0";

	private ReplyManager() {
	};

	/**
	 * Resets the parsed fields on every call, so each caller starts from empty strings and
	 * commentStatus "0".
	 */
	public static ReplyManager getInstance() {
		if (mInstance == null) {
			mInstance = new ReplyManager();
		}
		mInstance.reset();
		return mInstance;
	}
	
	/**
	 * Leaves commentStatus at its reset value when alicekm or its type key is missing.
	 */
	private void parseCommentStatus(JsonWrapper jObj) {
		JsonWrapper akmObj;
		if (jObj.hasKey("alicekm")
				&& (akmObj = jObj.getJsonObject("alicekm")).hasKey("type")) {
			String type = akmObj.getString("type");
			if (type.equals(""))
				commentStatus = "1";
			else
				commentStatus = "0";
		}
	}
	
	/**
	 * Joins the action and reply values with "|", adding the separator after every index but the
	 * last; for example, items {a, r1} and {b, r2} give actionStr "a|b" and replyStr "r1|r2".
	 */
	private void parseActions(JsonWrapper js, int index) {
		JsonWrapper jObj;
		StringBuilder actions = new StringBuilder();
		StringBuilder reply = new StringBuilder();
		
		List<JsonWrapper> list = js.getJsonObjectList("actions");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				jObj = list.get(i);
				if (jObj != null) {
					String action = jObj.getString("action");
					actions.append(action);
					if (i != list.size() - 1) {
						actions.append("|");
					}
					String replyText = jObj.getString("reply");
					reply.append(replyText);
					if (i != list.size() - 1) {
						reply.append("|");
					}
				}
			}
		}
		actionStr = actions.toString();
		replyStr = reply.toString();
	}

	private void reset() {
		commentStatus = "0";
		message = "";
		urlTitle = "";
		urlContent = "";
		url2Title = "";
		url2Content = "";
		url2Type = "";
		url2Extra = "";
		actionStr = "";
		replyStr = "";
	}

	/**
	 * URL fields keep their previous values when the entry has no url object.
	 */
	private void parseMessageAndUrl(JsonWrapper js) {
		message = js.getString("msg");
		JsonWrapper childJson = js.getJsonObject("url");
		if (childJson != null) {
			urlTitle = childJson.getString("title");
			urlContent = childJson.getString("content");
		}
	}

	/**
	 * The map carries only the last tag's name and id, while the full tag list is passed alongside
	 * it to both receivers.
	 */
	private void dispatchReply(String question) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("timeStamp", Long.toString(System.currentTimeMillis()));
		result.put("msg", message);

		result.put("commentStatus", commentStatus);
		result.put("urlTitle", urlTitle);
		result.put("urlContent", urlContent);
		result.put("url2Title", url2Title);
		result.put("url2Content", url2Content);
		result.put("", url2Type);
		result.put("", url2Extra);

		result.put("actionStr", actionStr);
		result.put("replyStr", replyStr);
		result.put("question", question);
		if (tags != null && tags.size() > 0) {
			ChatSettings settings = tags.get(tags.size() - 1);
			result.put("tagName", settings.getTagName());
			result.put("tagId", String.valueOf(settings.getTagId()));
		}

		ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
		ChatListener listener = ActivityHolder.getListener();
		if (chatActivity != null) {
			chatActivity.onChatMessage(result, tags);
		}
		if (listener != null) {
			listener.onChatMessage(result, tags);
		}
	}

	private void parseUrl2(JsonWrapper js) {
		JsonWrapper childJson = js.getJsonObject("url2");
		if (childJson != null) {
			url2Title = childJson.getString("title");
			url2Content = childJson.getString("content");
			url2Type = childJson.getString("type");
			url2Extra = childJson.getString("");
		}
	}

	/**
	 * Appends to the tags list instead of replacing it, so tags from earlier entries of the same
	 * reply remain.
	 */
	private void parseTags(JsonWrapper js) {
		JsonWrapper jObj;
		List<JsonWrapper> list = js.getJsonObjectList("tags");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				jObj = list.get(i);
				if (jObj != null) {
					ChatSettings settings = new ChatSettings();
					String tag = jObj.getString("name");
					settings.setTagName(tag);
					int tagId = jObj.getInteger("");
					settings.setTagId(tagId);
					tags.add(settings);
				}
			}
		}
	}

	/**
	 * Stores the reply array's string through setPendingMsgs only when it has at least one
	 * element; invalid JSON is printed and ignored.
	 */
	public void handleDebugJson(String message) {
		try {
			JSONObject obj = new JSONObject(message);
			if (obj.has("")) {
				JSONArray jsonArray = obj.optJSONArray("");
				if (jsonArray.length() > 0) {
					ChatMqttUtils.setPendingMsgs(jsonArray.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entries that are null or lack a non-empty msg are skipped, and every other entry is
	 * dispatched separately. Fields are not reset between entries, so a url parsed for entry 0 is
	 * sent again with entry 1 if that entry has none.
	 */
	public void handleReply(String message, String question) {
		try {
			JsonWrapper root = new JsonWrapper(new JSONObject(message));
			List<JsonWrapper> replyList = root.getJsonObjectList("");
			tags.clear();
			if (replyList != null && replyList.size() > 0) {
				for (int i = 0; i < replyList.size(); i++) {
					JsonWrapper js = replyList.get(i);
					if (js == null || !js.hasKey("msg")) {
						continue;
					}
					if (js.getString("msg").equals("")) {
						continue;
					}

					parseCommentStatus(js);
					parseMessageAndUrl(js);
					parseUrl2(js);
					parseActions(js, i);
					parseTags(js);

					dispatchReply(question);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds type 2 for positive feedback and 1 otherwise, and acts only when the session settings
	 * report not enabled; the comment must be valid JSON or the call only prints the error.
	 */
	public void sendFeedback(boolean positive, String comment) {
		try {

			Map<String, Object> parameters = new HashMap<String, Object>();
			;
			if (positive) {
				parameters.put("type", 2);
			} else {
				parameters.put("type", 1);
			}
			if (!ChatSession.getInstance().getSettings().isEnabled()){
			    new LoginCommand(parameters)
                .handleResponse(new JsonWrapper(new JSONObject(comment)));
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
}
