/*
 * Static helpers for the chat screen: keyword highlighting, building ChatSettings entries from
 * key/value maps, turning entries, FAQ items and catalog entries into JSON, and small string and
 * hashing utilities. createPushMessage and createChatMessage read fixed keys from the map. When
 * robotExtras is 1 they also pass the action and reply strings to the activity and listener held
 * by ActivityHolder. createPushMessage can also set the shared static
 * MessageTypeResolver.baseType. messagesToJsonArray filters its list and toNameIdJsonArray
 * deduplicates its list in place, and both, like mapToJsonArray, return null when nothing is left
 * or an exception is caught. The FAQ helpers cast their elements to FaqItem and rank them by how
 * many parts the body splits into on SeparatorConstants.separator.
 */
package com.miraro.chatbot.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.entity.Catalog.CatalogEntry;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;
import com.miraro.chatbot.view.view.SeparatorConstants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatUtils {

	/**
	 * Wraps every occurrence of the keyword in a font tag; returns the text unchanged if nothing matches.
	 */
	public static String highlightWithFont(String sourceString, String keyword) {
		// A keyword of exactly "?" is escaped because Pattern.compile rejects a bare "?"; any
		// other keyword is compiled as a regular expression, and a null or invalid one ends in the
		// catch, returning the text unchanged.
		if (!isBlank(keyword) && keyword.equals("?")) {
			keyword = keyword.replace("?", "\\?");
		}
		try {
			Pattern pattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(sourceString);
			StringBuffer result = new StringBuffer();
			// Only the first match is inspected; its exact text, in the case found in the source,
			// is what the text is split on and what goes inside every pair of tags.
			if (matcher.find()) {
				String match = sourceString.substring(matcher.start(), matcher.end());
				// defLen is the combined length of the opening and closing tag, used below to cut
				// off the one surplus tagged copy that the loop appends after the last part.
				int defLen = "<font color = #F59701>".length() + "</font>".length();
				if (!isBlank(match)) {
					// A "?" match must be escaped again for split, which takes a regular
					// expression, and is turned back into a plain "?" before being appended.
					if (!isBlank(match) && match.equals("?")) {
						match = match.replace("?", "\\?");
					}
					// a limit of -1 keeps the trailing empty part when the text ends with the match
					String[] parts = sourceString.split(match, -1);
					if (!isBlank(match) && match.equals("\\?")) {
						match = match.replace("\\?", "?");
					}
					if (parts != null && parts.length > 0) {
						// Example: "a cat cat" with keyword "cat" splits into "a ", " " and "", so
						// the loop appends three tagged "cat" copies, one after each part, and the
						// substring below removes the last one.
						for (int i = 0; i < parts.length; i++) {
							result.append(parts[i]);
							result.append("<font color = #F59701>");
							result.append(match);
							result.append("</font>");
						}
						String hilightedString = result.toString();
						// drop the tag appended after the last part
						sourceString = hilightedString.substring(0, hilightedString.length() - (match.length() + defLen));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sourceString;
	}

	/**
	 * Builds a pushed chat entry from the map. A missing or blank question becomes "", wildcard
	 * reply is on only for replyType "1", and the message is always taken from "msg".
	 */
	public static ChatSettings createPushMessage(String senderName, String serverUrl, Map<String, String> pushSettingMap, int robotExtras) {
		ChatSettings chatSettings = new ChatSettings();
		chatSettings.setSenderName(senderName);
		if (pushSettingMap.containsKey("pushFormChat")) {
			String pushFormChat = pushSettingMap.get("pushFormChat");
			if (!ChatUtils.isBlank(pushFormChat)) {
				chatSettings.setFormChat(true);
			}
		}
		if (pushSettingMap.containsKey("question")) {
			String question = pushSettingMap.get("question");
			if (!ChatUtils.isBlank(question)) {
				chatSettings.setQuestion(question);
			} else {
				chatSettings.setQuestion("");
			}
		} else {
			chatSettings.setQuestion("");
		}
		if (pushSettingMap.containsKey("replyType")) {
			String replyType = pushSettingMap.get("replyType");
			if (replyType != null && replyType.equals("1")) {
				// This writes shared static state that this method never resets, so a later push
				// with another replyType leaves baseType at "3".
				MessageTypeResolver.baseType = "3";
				chatSettings.setWildcardReply(true);
			} else {
				chatSettings.setWildcardReply(false);
			}
		} else {
			chatSettings.setWildcardReply(false);
		}
		// The same timeStamp value is stored both as the time stamp and as the app key.
		if (pushSettingMap.containsKey("timeStamp")) {
			chatSettings.setTimeStamp(pushSettingMap.get("timeStamp"));
			chatSettings.setAppKey(pushSettingMap.get("timeStamp"));
		}
		// serverUrl must not be null, since equals is called on it; an empty string leaves the
		// server URL unset.
		if (!serverUrl.equals("")) {
			chatSettings.setServerUrl(serverUrl);
		}
		// A robotExtras of 1 enables the extra fields and also pushes the action and reply strings
		// to the live activity and listener.
		if (1 == robotExtras) {
			if (pushSettingMap.containsKey("commentStatus")) {
				// parseInt throws NumberFormatException on a non-numeric value and nothing here
				// catches it, so it reaches the caller; startFlag and tagId behave the same way.
				chatSettings.setCommentStatus(Integer.parseInt(pushSettingMap.get("commentStatus")));
			} else {
				chatSettings.setCommentStatus(0);
			}
			if (pushSettingMap.containsKey("startFlag") && pushSettingMap.containsKey("startStr")) {
				chatSettings.setStartFlag(Integer.parseInt(pushSettingMap.get("startFlag")));
				chatSettings.setStartStr(pushSettingMap.get("startStr"));
			} else {
				chatSettings.setStartFlag(0);
			}
			String url1Title = pushSettingMap.get("urlTitle");
			String url1Content = pushSettingMap.get("urlContent");
			// The first link needs a non-empty title and content; the second link below also needs
			// a type, while url2Id may be null.
			if (!(url1Title == null) && !url1Title.equals("") && !(url1Content == null) && !url1Content.equals("")) {
				chatSettings.setUrlFlag(1);
				chatSettings.setUrlTitle(url1Title);
				chatSettings.setUrlContent(url1Content);
			}
			String url2Title = pushSettingMap.get("url2Title");
			String url2Content = pushSettingMap.get("url2Content");
			String url2Type = pushSettingMap.get("url2Type");
			String url2Id = pushSettingMap.get("url2Id");
			if (!(url2Title == null) && !url2Title.equals("") && !(url2Content == null) && !url2Content.equals("") && !(url2Type == null) && !url2Type.equals("")) {
				chatSettings.setUrl2Flag(1);
				chatSettings.setUrl2Title(url2Title);
				chatSettings.setUrl2Content(url2Content);
				chatSettings.setUrl2Id(url2Id);
				chatSettings.setUrl2Type(url2Type);
			}
			// The action and reply strings are forwarded even when their keys are absent, in which
			// case get passes null.
			ChatMainActivity chatMainActivity = ActivityHolder.getChatActivity();
			if (chatMainActivity != null) {
				chatMainActivity.updateActions(pushSettingMap.get("actionStr"), pushSettingMap.get("replyStr"));
			}
			ChatListener chatListener = ActivityHolder.getListener();
			if (chatListener != null) {
				chatListener.updateActions(pushSettingMap.get("actionStr"), pushSettingMap.get("replyStr"));
			}
		}
		if (pushSettingMap.containsKey("actionStr") && pushSettingMap.containsKey("replyStr")) {
			String actionStr = pushSettingMap.get("actionStr");
			String replyStr = pushSettingMap.get("replyStr");
			// When both keys are present their values must be non-null because equals is called on
			// them; an empty value in either leaves the action flag off.
			if (!actionStr.equals("") && !replyStr.equals("")) {
				chatSettings.setActionFlag(1);
				chatSettings.setActionStr(actionStr);
				chatSettings.setReplyStr(replyStr);
			}
		}

		if (pushSettingMap.containsKey("tagName") && pushSettingMap.containsKey("tagId")) {
			String tagName = pushSettingMap.get("tagName");
			String tagId = pushSettingMap.get("tagId");
			if (!ChatUtils.isBlank(tagName) && !ChatUtils.isBlank(tagId)) {
				chatSettings.setTagName(tagName);
				chatSettings.setTagId(Integer.valueOf(tagId));
			}
		}
		// If "imgFlag" is present, "msg" must be too, because the message is read without a
		// null check.
		chatSettings.setMessage(pushSettingMap.get("msg"));
		if (pushSettingMap.containsKey("imgFlag")) {
			chatSettings.setImgFlag(1);
			// Only a local file URL turns on the local image flag.
			if (chatSettings.getMessage().startsWith("file://")) {
				chatSettings.setLocalImage(true);
			}
		}
		chatSettings.setRobotExtras(robotExtras);
		return chatSettings;
	}

	/**
	 * Builds a chat entry from the same keys as createPushMessage. Here the second link does not
	 * need a type and no url2 type is set.
	 */
	public static ChatSettings createChatMessage(String senderName, String serverUrl, Map<String, String> pushSettingMap, int robotExtras) {
		// Unlike createPushMessage, the server URL is set unconditionally, even when empty or
		// null.
		ChatSettings chatSettings = new ChatSettings();
		chatSettings.setServerUrl(serverUrl);
		if (!ChatUtils.isBlank(senderName)) {
			chatSettings.setSenderName(senderName);
		} else {
			chatSettings.setSenderName("");
		}
		// The question comes from "GMName" and has no default, so it stays unset when the key is
		// missing.
		if (pushSettingMap.containsKey("GMName")) {
			chatSettings.setQuestion(pushSettingMap.get("GMName"));
		}
		if (pushSettingMap.containsKey("timeStamp")) {
			chatSettings.setTimeStamp(pushSettingMap.get("timeStamp"));
			chatSettings.setAppKey(pushSettingMap.get("timeStamp"));
		}
		if (1 == robotExtras) {
			if (pushSettingMap.containsKey("commentStatus")) {
				chatSettings.setCommentStatus(Integer.parseInt(pushSettingMap.get("commentStatus")));
			} else {
				chatSettings.setCommentStatus(0);
			}
			if (pushSettingMap.containsKey("startFlag") && pushSettingMap.containsKey("startStr")) {
				chatSettings.setStartFlag(Integer.parseInt(pushSettingMap.get("startFlag")));
				chatSettings.setStartStr(pushSettingMap.get("startStr"));
			} else {
				chatSettings.setStartFlag(0);
			}
			String url1Title = pushSettingMap.get("urlTitle");
			String url1Content = pushSettingMap.get("urlContent");
			if (!(url1Title == null) && !url1Title.equals("") && !(url1Content == null) && !url1Content.equals("")) {
				chatSettings.setUrlFlag(1);
				chatSettings.setUrlTitle(url1Title);
				chatSettings.setUrlContent(url1Content);
			}
			String url2Title = pushSettingMap.get("url2Title");
			String url2Content = pushSettingMap.get("url2Content");
			String url2Id = pushSettingMap.get("url2Id");
			// Only title and content are required here, and url2Id may be null.
			if (!(url2Title == null) && !url2Title.equals("") && !(url2Content == null) && !url2Content.equals("")) {
				chatSettings.setUrl2Flag(1);
				chatSettings.setUrl2Title(url2Title);
				chatSettings.setUrl2Content(url2Content);
				chatSettings.setUrl2Id(url2Id);
			}
			ChatMainActivity chatMainActivity = ActivityHolder.getChatActivity();
			if (chatMainActivity != null) {
				chatMainActivity.updateActions(pushSettingMap.get("actionStr"), pushSettingMap.get("replyStr"));
			}
			ChatListener chatListener = ActivityHolder.getListener();
			if (chatListener != null) {
				chatListener.updateActions(pushSettingMap.get("actionStr"), pushSettingMap.get("replyStr"));
			}
		}
		if (pushSettingMap.containsKey("actionStr") && pushSettingMap.containsKey("replyStr")) {
			String actionStr = pushSettingMap.get("actionStr");
			String replyStr = pushSettingMap.get("replyStr");
			if (!actionStr.equals("") && !replyStr.equals("")) {
				chatSettings.setActionFlag(1);
				chatSettings.setActionStr(actionStr);
				chatSettings.setReplyStr(replyStr);
			}
		}
		chatSettings.setMessage(pushSettingMap.get("msg"));
		// As in createPushMessage, "imgFlag" requires "msg" to be present, because startsWith is
		// called on the message without a null check.
		if (pushSettingMap.containsKey("imgFlag")) {
			chatSettings.setImgFlag(1);
			if (chatSettings.getMessage().startsWith("file://")) {
				chatSettings.setLocalImage(true);
			}
		}
		chatSettings.setRobotExtras(robotExtras);
		return chatSettings;
	}
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters; the checked exceptions
	 * are rethrown unchecked, and a null message throws.
	 */
	public static String md5Hex (String message) {
	    byte[] array;
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        array = md.digest(message.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    StringBuilder sb = new StringBuilder(array.length * 2);
	    for (byte b : array) {
	        // Masking turns the signed byte into 0..255, so -1 becomes 255 ("ff"); 0x0A gives 10,
	        // which is below 0x10, so "0" is prepended to form "0a" and every byte takes two
	        // characters.
	        int intVal = b & 0xff;
	        if (intVal < 0x10) {
	            sb.append("0");
	        }
	        sb.append(Integer.toHexString(intVal));
	    }
	    return sb.toString();
	}
	
	/**
	 * Appends key=value pairs joined by "&" directly to url, with no separator added, so url must
	 * already end in "?" or "&". Example: {a=1, b=2} gives url + "a=1&b=2". Pairs follow the map's
	 * key order, values are appended as they are, and an empty map returns url unchanged.
	 */
	public static String buildUrl(String url, Map<String, String> data) {
		List<String> keys = new ArrayList<String>(data.keySet());
		String paramUrl = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = data.get(key);
			if (i == keys.size() - 1) {
				paramUrl += key + "=" + value;
			} else {
				paramUrl += key + "=" + value + "&";
			}
		}
		url += paramUrl;
		return url;
	}

	public static String toJsonString(ArrayList<HashMap> messageArray) {
	    // A null or empty list gives "" rather than "[]".
	    if (messageArray == null || messageArray.size() == 0) {
	      return "";
	    } 
	    JSONArray jsonArray = new JSONArray();
	    for (HashMap map : messageArray) {
	      jsonArray.put(new JSONObject(map));
	    }
	    return jsonArray.toString();
	}
	
	private static ArrayList<ChatSettings> filterByQuestion(ArrayList<ChatSettings> settings) {
		ArrayList<ChatSettings> filterArray = new ArrayList<ChatSettings>();
		// A null list gives an empty result.
		if (settings!= null && settings.size() > 0) {
			int size = settings.size();
			for (int i = 0; i < size; i++) {
				ChatSettings s = settings.get(i);
				if (!isBlank(s.getQuestion())) {
					filterArray.add(s);
				}
			}
			
		}
		return filterArray;
	}
	
	/**
	 * Builds one JSON object per entry with a non-blank question, holding timeMillis, question,
	 * msg, an optional url2 object and an optional actions array; returns null for empty input or
	 * when an exception is caught.
	 */
	public static JSONArray messagesToJsonArray(ArrayList<ChatSettings> chatMessages) {
		try {
			ArrayList<ChatSettings> settings = filterByQuestion(chatMessages);
			if (settings != null && settings.size() > 0) {
				int chatMsgSize = settings.size(); 
				JSONArray messageArray = new JSONArray();
				for (int i = 0; i < chatMsgSize; i++) {
					JSONObject msg = new JSONObject();
					ChatSettings chatMessage = settings.get(i);
					if (!isBlank(chatMessage.getQuestion())) {
						msg.put("timeMillis", chatMessage.getTimeStamp());
						msg.put("question", chatMessage.getQuestion());
						// Form chat entries are sent with an empty message body.
						if (!chatMessage.isFormChat()) {
							msg.put("msg", chatMessage.getMessage());
						} else {
							msg.put("msg","");
						}
						if (!isBlank(chatMessage.getUrl2Title())) {
							JSONObject url2 = new JSONObject();
							url2.put("id", chatMessage.getUrl2Id());
							url2.put("content", chatMessage.getUrl2Content());
							url2.put("title", chatMessage.getUrl2Title());
							url2.put("type", chatMessage.getUrl2Type());
							msg.put("url2", url2);
						}
						
						if (!isBlank(chatMessage.getActionStr())) {
							String actionstring = chatMessage.getActionStr();
							String replystring = chatMessage.getReplyStr();
							if (null != actionstring && null != replystring) {
								// Example: actions "Yes|No" with replies "1|2" give [{action:Yes,
								// reply:1}, {action:No, reply:2}]; if the counts differ, no
								// actions array is added.
								String[] actionarray = actionstring.split("\\|");
								String[] replyarray = replystring.split("\\|");
								
								if (actionarray.length == replyarray.length) {
									JSONArray actions = new JSONArray();
									for (int j = 0; j < actionarray.length; j++) {
										JSONObject actionReplyMap = new JSONObject();
										actionReplyMap.put("action", actionarray[j]);
										actionReplyMap.put("reply", replyarray[j]);
										actions.put(j, actionReplyMap);
									}
									msg.put("actions", actions);
								}
							}
						}
						
						// Writing at index i leaves no gaps, because filterByQuestion already
						// removed every entry with a blank question.
						messageArray.put(i, msg);
					}
				}
				return messageArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes later FaqItems whose faqId equals an earlier one, in place on the list passed in,
	 * keeping the first occurrence and its position.
	 */
	public static List removeDuplicates(List array) {

		for (int i = 0; i < array.size() - 1; i++) {
			// Walking j downward means removing index j never shifts an index still to be visited.
			// Example ids [1,2,1,1]: for i=0, j=3 and j=2 are removed, giving [1,2].
			for (int j = array.size() - 1; j > i; j--) {
				FaqItem firstItem = (FaqItem) array.get(i);
				FaqItem secondItem = (FaqItem) array.get(j);
				if (firstItem.getFaqId().equals(secondItem.getFaqId())) {
					array.remove(j);
				}
			}
		}
		return array;
	}

	/**
	 * Same in-place rule as removeDuplicates, keyed on getTagId.
	 */
	private static List removeDuplicateIds(List array) {

		for (int i = 0; i < array.size() - 1; i++) {
			for (int j = array.size() - 1; j > i; j--) {
				ChatSettings firstItem = (ChatSettings) array.get(i);
				ChatSettings secondItem = (ChatSettings) array.get(j);
				if (firstItem.getTagId() == secondItem.getTagId()) {
					array.remove(j);
				}
			}
		}
		return array;
	}
	
	
	/**
	 * Builds {name, id} objects from entries after removing duplicate tag ids in place in the
	 * caller's list; returns null for empty input, a null list, or any exception.
	 */
	public static JSONArray toNameIdJsonArray(ArrayList<ChatSettings> chatMessages) {
		try {
			
			// The cast holds because removeDuplicateIds returns the same list it was given.
			ArrayList<ChatSettings> settings = (ArrayList<ChatSettings>) removeDuplicateIds(chatMessages);
			if (settings != null && settings.size() > 0) {
				int chatMsgSize = settings.size(); 
				JSONArray messageArray = new JSONArray();
				for (int i = 0; i < chatMsgSize; i++) {
					ChatSettings chatMessage = settings.get(i);
					if (!isBlank(chatMessage.getTagName())) {
						JSONObject msg = new JSONObject();
						msg.put("name", chatMessage.getTagName());
						msg.put("id", chatMessage.getTagId());
						// Entries with a blank tag name are skipped, but writing at index i still
						// lets the array pad the skipped index with null.
						messageArray.put(i, msg);
					}
				}
				return messageArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a new list of the first three items only when there are more than three; otherwise
	 * the same list instance comes back.
	 */
	public static List limitToThree(List list) {
		List filterList = new ArrayList();
		if (list.size() > 3) {
			FaqItem faqItem = null;
			for (int i = 0; i < 3; i++) {
				faqItem = (FaqItem) list.get(i);
				filterList.add(faqItem);
			}
			return filterList;
		} else {
			return list;
		}

	}

	private static int countSplits(String sourceString, String keyword) {
		try {
			if (!isBlank(keyword) && keyword.equals("?")) {
				keyword = keyword.replace("?", "\\?");
			}
			// split drops trailing empty strings, so with separator "#" the body "a#b#c" counts 3
			// but "a#b#" counts 2; a null body or invalid pattern is caught and gives -1.
			String[] parts = sourceString.split(keyword);
			return parts.length;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return -1;

	}

	/**
	 * Returns a new list sorted by descending split count; a null or empty input gives an empty
	 * list.
	 */
	public static List<FaqItem> sortByRank(List faqList) {
		List rankedList = new ArrayList();
		if (faqList != null && faqList.size() > 0) {
			for (int i = 0; i < faqList.size(); i++) {

				FaqItem faqItem = (FaqItem) faqList.get(i);
				// Overwrites each item's match count with its body split count, changing the
				// items passed in.
				faqItem.setMatchCount(ChatUtils.countSplits(faqItem.getBody(), SeparatorConstants.separator));
				rankedList.add(faqItem);
			}
			Collections.sort(rankedList, new Comparator() {
				@Override
				public int compare(Object ob1, Object ob2)

				{
					// Returning 1 when the first count is smaller places it later, so counts
					// [2,5,3] sort to [5,3,2]; Collections.sort is stable, so ties keep their
					// input order.
					FaqItem fi1 = (FaqItem) ob1;
					FaqItem fi2 = (FaqItem) ob2;
					return fi1.getMatchCount() < fi2.getMatchCount() ? 1
							: (fi1.getMatchCount() == fi2.getMatchCount() ? 0 : -1);
				}
			});

		}
		return rankedList;
	}

	/**
	 * Builds {id, msg} objects from the catalog entries, skipping null values; returns null for a
	 * null or empty map or when an exception is caught.
	 */
	public static JSONArray mapToJsonArray(HashMap<String, CatalogEntry> catalogEntries) {
		try {
			if (catalogEntries != null && catalogEntries.size() > 0) {
				JSONArray items = new JSONArray();
				int index = 0;
				// Order follows HashMap iteration, which is unspecified, and index only advances
				// on added entries, so the array has no gaps.
				for (CatalogEntry catalogEntry : catalogEntries.values()) {
					if (catalogEntry != null) {
						JSONObject catalogEntryObj = new JSONObject();
						catalogEntryObj.put("id", catalogEntry.getId());
						catalogEntryObj.put("msg", catalogEntry.getText());
						items.put(index, catalogEntryObj);
						index++;
					}
				}
				return items;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	public static void clearViewAnimation(View v) {
		if (v != null) {
			v.clearAnimation();
		}
	}
	
	public static boolean isFlagEnabled(){
		// True only when the session settings' buffer size is exactly "1"; getInstance and
		// getSettings must not return null, since both are called unchecked.
		if(ChatSession.getInstance().getSettings().getBufferSize() != null && ChatSession.getInstance().getSettings().getBufferSize().equals("1")){
			return true;
		}
		return false;
	}

	public static boolean isBlank(String str) { 
		// Whitespace-only strings count as blank, because trim removes them first.
		return str == null || str.trim().equals("") ? true : false;
	}
	
	
	public static boolean equalsNullSafe(String str1, String str2) {
		// Two nulls compare as unequal, so this returns true only for two non-null equal strings.
		if (str1 != null && str2 != null) {
			return str1.equals(str2);
		}
		return false;

	}


	/**
	 * Colours every case-insensitive match with a foreground span; a null keyword or a pattern
	 * that fails to compile is caught, and the text comes back without spans.
	 */
	public static SpannableString highlightKeyword(String text, String keyword) {
		if (!isBlank(keyword) && keyword.equals("?")) {
			keyword = keyword.replace("?", "\\?");
		}
		SpannableString spannableString = new SpannableString(text);
		try {
			Pattern p = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(spannableString);

			while (m.find()) {
				int start = m.start();
				int end = m.end();
				// 0xFFF59701 is the opaque ARGB form of the colour used by the font tag in
				// highlightWithFont.
				spannableString.setSpan(new ForegroundColorSpan(0xFFF59701), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spannableString;
	}
}
