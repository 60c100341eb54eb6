/*
 * Keeps one ElvaBot in static state and turns its raw query results into reply JSON for
 * ReplyManager. init builds the bot from the host config's download path and then queries the
 * welcome text once; askQuestion and loadWelcome query the same bot later. Each raw reply is
 * parsed and reshaped by buildReply or parseReply into a new object whose array holds one
 * replyJson entry: msg plus optional alicekm, url, url2, actions and tags sub-objects. The helpers
 * write into the static replyJson and hasMessage, and callers read hasMessage right after the
 * build call, so queries must run one at a time.
 */
package com.miraro.chatbot.core;

import engine.bot.ElvaBot;
import engine.bot.ElvaBotFactory;
import engine.bot.json.ElvaJsonArray;
import engine.bot.json.ElvaJsonException;
import engine.bot.json.ElvaJsonObject;
import engine.bot.json.ElvaJsonParser;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.network.ConnectionStateUpdater;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.LogBuffer;
import com.miraro.chatbot.view.ActivityHolder;

public class ElvaChat {

	/**
	 * Created once in the static block and reset at the start of each init call.
	 */
	private static ElvaBotFactory factory;
	/**
	 * Stays null until init gets a bot from the factory; every query method checks it and clears
	 * isReady when it is null.
	 */
	private static ElvaBot bot;
	/**
	 * Set true only in init after a bot is created; every failure path here clears it, and
	 * FaqFileSyncTask.run clears it too.
	 */
	public static boolean isReady = false;
	public static boolean loginMessageShown;
	/**
	 * Written by buildReply or parseReply during a query and read by the caller immediately
	 * afterwards.
	 */
	private static boolean hasMessage;
	/**
	 * Replaced with a fresh object for each reply whose response string is non-empty; the parse
	 * helpers add their sub-objects to it.
	 */
	private static ElvaJsonObject replyJson;
	public static boolean isBusy;

	static {
		factory = new ElvaBotFactory();
	}

	/**
	 * Sends the question to the bot and forwards the reshaped reply with the question to
	 * ReplyManager.handleReply; otherwise it only notifies the chat activity and the listener
	 * through onQuestion.
	 */
	public static void askQuestion(String question) {
		try {
			if (bot != null) {
				String reply = bot.query(question);
				try {
					ElvaJsonObject answer = buildReply(ElvaJsonParser
							.parse(reply));
					// answer is null when checkAliceKm reported a wildcard match, and hasMessage
					// is false when the bot's response string was empty or parsing failed; both
					// cases fall back to onQuestion.
					if (answer != null && hasMessage) {
						LogBuffer.error("elvaLog", ""
								+ answer.toString());
						ReplyManager.getInstance().handleReply(
								answer.toString(), question);
					}else{
						ChatMainActivity chatActivity = ActivityHolder
								.getChatActivity();
						ChatListener listener = ActivityHolder.getListener();
						if (chatActivity != null) {
							chatActivity.onQuestion(question);
						}
						if (listener != null) {
							listener.onQuestion(question);
						}
					}
				} catch (Exception e) {
					// The inner catch covers parsing and reply handling and the outer catch covers
					// the bot query; both mark the bot not ready.
					isReady = false;
					e.printStackTrace();
				}
			} else {
				isReady = false;
			}
		} catch (Exception e) {
			isReady = false;
			e.printStackTrace();
		}
	}

	/**
	 * Queries the fixed welcome key and hands a usable reply to ReplyManager.sendFeedback with
	 * positive set to false.
	 */
	public static void loadWelcome() {
		try {
			if (bot != null) {
				String reply = bot.query("DEFAULTWELCOMETEXT");
				try {
					ElvaJsonObject answer = buildReply(ElvaJsonParser
							.parse(reply));
					if (answer != null) {
						LogBuffer.error("elvaLog", ""
								+ answer.toString());
						// A welcome with no message marks the bot not ready and starts a
						// ConnectionStateUpdater with argument 0 on a new thread; a null answer
						// (wildcard match) does nothing at all.
						if (hasMessage) {
							ReplyManager.getInstance().sendFeedback(false,
									answer.toString());
						} else {
							isReady = false;
							ConnectionStateUpdater runner = new ConnectionStateUpdater(
									0);
							Thread thread = new Thread(runner, "");
							thread.start();
						}
					}
				} catch (Exception e) {
					isReady = false;
					e.printStackTrace();
				}
			} else {
				isReady = false;
			}
		} catch (Exception e) {
			isReady = false;
			e.printStackTrace();
		}
	}

	/**
	 * The factory is reset before every create, and a blank download path makes the call do
	 * nothing, leaving bot and isReady as they were.
	 */
	public static void init(String appId, String language) {
		factory.reset();
		try {
			String storagePath = ChatSession.getInstance().getHostConfig()
					.getDownloadPath();
			if (!ChatUtils.isBlank(storagePath)) {
				bot = factory.create(storagePath, appId,
						language);
				if (bot != null) {
					LogBuffer.error("Elva", "");
					isReady = true;
					// Runs synchronously after isReady is set, and can clear isReady again if the
					// welcome reply carries no message.
					showWelcome();
				} else {
					LogBuffer.error("Elva", "");
					isReady = false;
				}
			}
		} catch (Exception e) {
			LogBuffer.error("Elva", "");
			isReady = false;
			e.printStackTrace();
		}
	}

	/**
	 * Uses parseReply, not buildReply, so an empty msg gives no fallback text and a wildcard
	 * alicekm is not filtered; a usable result goes to ReplyManager.handleDebugJson.
	 */
	private static void showWelcome() {
		try {
			if (bot != null) {
				String reply = bot.query("DEFAULTWELCOMETEXT");
				try {
					ElvaJsonObject answer = parseReply(ElvaJsonParser
							.parse(reply));

					if (answer != null) {
						LogBuffer.error("Elva", "" + answer.toString());
						if (hasMessage) {
							ReplyManager.getInstance().handleDebugJson(
									answer.toString());
						} else {
							isReady = false;
						}
					}
				} catch (Exception e) {
					isReady = false;
					e.printStackTrace();
				}
			} else {
				isReady = false;
			}
		} catch (Exception e) {
			isReady = false;
			e.printStackTrace();
		}
	}

	/**
	 * The alicekm field is itself a JSON string; it is parsed and two of its entries, including
	 * type, are copied into a new object under replyJson's alicekm key.
	 */
	private static void parseAliceKm(ElvaJsonObject js)
			throws ElvaJsonException {
		String alicekm = js.getString("alicekm");
		if (alicekm != null && alicekm.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(alicekm);
			ElvaJsonObject root = new ElvaJsonObject();
			root.put("type", jscontent.getString("type"));
			root.put("", jscontent.getString(""));
			replyJson.put("alicekm", root);
		}
	}

	/**
	 * Same pattern as parseAliceKm for the url field, keeping only title and content.
	 */
	private static void parseUrl(ElvaJsonObject js) throws ElvaJsonException {
		String urljson = js.getString("url");
		if (urljson != null && urljson.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(urljson);
			ElvaJsonObject root = new ElvaJsonObject();
			root.put("title", jscontent.getString("title"));
			root.put("content", jscontent.getString("content"));
			replyJson.put("url", root);
		}
	}

	/**
	 * Same pattern for url2, copying title, content, type and one further entry.
	 */
	private static void parseUrl2(ElvaJsonObject js) throws ElvaJsonException {
		String urljson = js.getString("url2");
		if (urljson != null && urljson.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(urljson);
			ElvaJsonObject root = new ElvaJsonObject();
			root.put("title", jscontent.getString("title"));
			root.put("content", jscontent.getString("content"));
			root.put("type", jscontent.getString("type"));
			root.put("", jscontent.getString(""));
			replyJson.put("url2", root);
		}
	}

	/**
	 * Unwraps three levels of string-encoded JSON: the tags field holds an object whose tag string
	 * is an array, and each element's tag field is again a JSON string carrying name.
	 */
	private static void parseTags(ElvaJsonObject js) throws ElvaJsonException {
		String tagsjson = js.getString("tags");
		if (tagsjson != null && tagsjson.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(tagsjson);
			String tagstr = jscontent.getString("tag");
			if (tagstr != null && tagstr.equals("") == false) {
				ElvaJsonArray tagsarray = new ElvaJsonArray(tagstr);
				ElvaJsonArray root = new ElvaJsonArray();
				for (int i = 0; i < tagsarray.length(); i++) {
					ElvaJsonObject tagItem = new ElvaJsonObject();
					ElvaJsonObject onetagobj = tagsarray.getObject(i);
					String onetagstr = onetagobj.getString("tag");
					// Elements with an empty tag string are skipped, and kept items go in at the
					// same index i they had in the source array.
					if (onetagstr != null && onetagstr.equals("") == false) {
						ElvaJsonObject onetagjsonobj = new ElvaJsonObject(
								onetagstr);
						tagItem.put("name", onetagjsonobj.getString("name"));
						tagItem.put("", onetagjsonobj.getString(""));
						root.put(i, tagItem);
					}
				}
				replyJson.put("tags", root);
			}

		}
	}

	/**
	 * Same unwrapping as parseTags; each action's name is stored under the key action, beside
	 * reply, which are the two keys ReplyManager.parseActions reads.
	 */
	private static void parseActions(ElvaJsonObject js)
			throws ElvaJsonException {
		String actionsjson = js.getString("actions");
		if (actionsjson != null && actionsjson.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(actionsjson);
			String actionstr = jscontent.getString("action");
			if (actionstr != null && actionstr.equals("") == false) {
				ElvaJsonArray actionarray = new ElvaJsonArray(actionstr);
				ElvaJsonArray root = new ElvaJsonArray();
				for (int i = 0; i < actionarray.length(); i++) {
					ElvaJsonObject actionitem = new ElvaJsonObject();
					ElvaJsonObject oneactionobj = actionarray.getObject(i);
					String oneactionstr = oneactionobj.getString("action");
					if (oneactionstr != null && oneactionstr.equals("") == false) {
						ElvaJsonObject oneactionjsonobj = new ElvaJsonObject(
								oneactionstr);
						actionitem.put("action", oneactionjsonobj.getString("name"));
						actionitem.put("reply", oneactionjsonobj.getString("reply"));
						root.put(i, actionitem);
					}
				}
				replyJson.put("actions", root);
			}

		}
	}

	/**
	 * Welcome variant: an empty msg sets hasMessage false and returns an answer without the reply
	 * array; it calls parseAliceKm without the wildcard check and adds no tags. It always returns
	 * a non-null object, even after an exception.
	 */
	private static ElvaJsonObject parseReply(ElvaJsonObject reply) {
		ElvaJsonObject answer = new ElvaJsonObject();
		ElvaJsonArray replyarray = new ElvaJsonArray();
		String responseJson = reply.getString("");
		try {
			if (responseJson != null && !responseJson.equals("")) {
				replyJson = new ElvaJsonObject();
				ElvaJsonObject js = new ElvaJsonObject(responseJson);
				String msg = js.getString("msg");
				if (msg != null && !msg.equals("")) {
					hasMessage = true;
					replyJson.put("msg", msg);
					parseAliceKm(js);
					parseUrl(js);
					parseUrl2(js);
					parseActions(js);
					replyarray.add(replyJson);
					answer.put("", replyarray);
				} else {
					hasMessage = false;
				}
			}else{
				hasMessage = false;
			}
		} catch (Exception e) {
			LogBuffer.error("elvaLog", "");
			isReady = false;
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * Query variant: it checks alicekm first and returns null on a wildcard before url, url2,
	 * actions and tags are parsed. An empty msg is replaced by a fixed apology with hasMessage set
	 * true, so only an empty response string leaves hasMessage false.
	 */
	private static ElvaJsonObject buildReply(ElvaJsonObject reply) {
		LogBuffer.error("elvaLog", "" + reply.toString());
		ElvaJsonObject answer = new ElvaJsonObject();
		ElvaJsonArray replyarray = new ElvaJsonArray();
		String responseJson = reply.getString("");
		try {
			if (responseJson != null && !responseJson.equals("")) {
				// Must be created before checkAliceKm, which writes its alicekm object into this
				// instance.
				replyJson = new ElvaJsonObject();
				ElvaJsonObject js = new ElvaJsonObject(responseJson);
				String msg = js.getString("msg");
				if (msg != null && !msg.equals("")) {
					hasMessage = true;
					replyJson.put("msg", msg);

					ElvaJsonObject aliceKm = checkAliceKm(js);
					if (aliceKm == null) {

						// The null travels back to askQuestion or loadWelcome, which then skip
						// ReplyManager entirely.
						return null;
					}
					parseUrl(js);
					parseUrl2(js);
					parseActions(js);
					parseTags(js);
				} else {
					hasMessage = true;
					replyJson
							.put("msg",
									"Dear user, I am sorry that I am not sure about the answer to this question. You can choose to seek manual help!");
				}
				replyarray.add(replyJson);
				answer.put("", replyarray);
			} else {
				hasMessage = false;
			}
		} catch (Exception e) {
			LogBuffer.error("elvaLog", "");
			isReady = false;
			// Clearing hasMessage here keeps callers from forwarding an answer that was only
			// partly built.
			hasMessage = false;
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * A non-null result only means "continue": it returns the shared replyJson both when alicekm
	 * is absent and after copying it, and returns null only for a wildcard type.
	 */
	private static ElvaJsonObject checkAliceKm(ElvaJsonObject js)
			throws ElvaJsonException {
		String alicekm = js.getString("alicekm");
		if (alicekm != null && alicekm.equals("") == false) {
			ElvaJsonObject jscontent = new ElvaJsonObject(alicekm);
			ElvaJsonObject root = new ElvaJsonObject();
			// a wildcard match counts as no answer
			if (jscontent.getString("type").equals("wildcard")) {
				return null;
			}
			root.put("type", jscontent.getString("type"));
			root.put("", jscontent.getString(""));
			replyJson.put("alicekm", root);
		}
		return replyJson;
	}
}
