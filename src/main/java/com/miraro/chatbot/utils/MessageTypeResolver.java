/*
 * Picks a message type code from three public static strings and the flags of a list of
 * ChatSettings. Those fields are shared mutable state, so whatever they hold when
 * resolveMessageType runs decides the result alongside the list's comment status, url2Flag and
 * actionFlag values.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.entity.ChatSettings;

import java.util.ArrayList;

/**
 * Determine what type of message is it
 */
public class MessageTypeResolver {
	/**
	 * Returned unchanged when it is "3" or when the list is null or has fewer than two entries.
	 */
	public static String baseType = "0";
	public static String sevenType = "0";
	public static String eightType = "0";

	/**
	 * With all three fields at "0", two entries with comment statuses 0 and 2 give "1". Statuses 0
	 * and 0 with one url2Flag of 1 give "4" instead.
	 */
	public static String resolveMessageType(ArrayList<ChatSettings> messages) {
		String type = baseType;
		if (!baseType.equals("3")
				&& (messages != null) && (messages.size() > 1)) {
			if (containsTypeOneToThree(messages)) {
				type = resolveSpecialType(messages);
			} else {
				type = resolveDefaultType(messages);
			}
		}
		return type;
	}

	private static boolean containsTypeOneToThree(ArrayList<ChatSettings> messages) {
		boolean result = false;
		int size = messages.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = messages.get(k);
			if ((1 == chatSettings.getCommentStatus())
					|| (2 == chatSettings.getCommentStatus())
					|| (3 == chatSettings.getCommentStatus())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Precedence runs: any comment status 3 gives "2", then eightType "8", then sevenType "7",
	 * then any status 2 gives "1", else "5". A status of 3 therefore outranks both static
	 * overrides.
	 */
	private static String resolveSpecialType(ArrayList<ChatSettings> messages) {
		String type;
		if (containsTypeThree(messages)) {
			type = "2";
		} else {
			if (eightType.equals("8")) {
				type = "8";
			} else {
				if (sevenType.equals("7")) {
					type = "7";
				} else {
					if (containsTypeTwo(messages)) {
						type = "1";
					} else {
						type = "5";
					}
				}
			}
		}
		return type;
	}

	private static boolean containsTypeThree(ArrayList<ChatSettings> messages) {
		boolean result = false;
		int size = messages.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = messages.get(k);
			if (3 == chatSettings.getCommentStatus()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean containsTypeTwo(ArrayList<ChatSettings> messages) {
		boolean result = false;
		int size = messages.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = messages.get(k);
			if (2 == chatSettings.getCommentStatus()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The "8" and "7" overrides apply first, then any url2Flag of 1 gives "4" and any actionFlag
	 * of 1 gives "6", else "0".
	 */
	private static String resolveDefaultType(ArrayList<ChatSettings> messages) {
		String result = "0";
		if (eightType.equals("8")) {
			result = "8";
		} else {
			if (sevenType.equals("7")) {
				result = "7";
			} else {
				if (containsSecondLink(messages)) {
					result = "4";
				} else {
					if (containsActions(messages)) {
						result = "6";
					} else {
						result = "0";
					}
				}
			}
		}
		return result;
	}

	private static boolean containsSecondLink(ArrayList<ChatSettings> messages) {
		boolean result = false;
		int size = messages.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = messages.get(k);
			if (1 == chatSettings.getUrl2Flag()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean containsActions(ArrayList<ChatSettings> messages) {
		boolean result = false;
		int size = messages.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = messages.get(k);
			if (1 == chatSettings.getActionFlag()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
