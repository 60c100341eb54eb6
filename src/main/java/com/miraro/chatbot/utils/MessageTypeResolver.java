package com.miraro.chatbot.utils;

import com.miraro.chatbot.entity.ChatSettings;

import java.util.ArrayList;

/**
 * Determine what type of message is it
 */
public class MessageTypeResolver {
	public static String baseType = "0";
	public static String sevenType = "0";
	public static String eightType = "0";

	public static String resolveMessageType(ArrayList<ChatSettings> paramList) {
		String result2 = baseType;
		if (!baseType.equals("3")
				&& (paramList != null) && (paramList.size() > 1)) {
			if (containsTypeOneToThree(paramList)) {
				result2 = resolveSpecialType(paramList);
			} else {
				result2 = resolveDefaultType(paramList);
			}
		}
		return result2;
	}

	private static boolean containsTypeOneToThree(ArrayList<ChatSettings> paramList) {
		boolean result = false;
		int size = paramList.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = (ChatSettings) paramList.get(k);
			if ((1 == chatSettings.getCommentStatus())
					|| (2 == chatSettings.getCommentStatus())
					|| (3 == chatSettings.getCommentStatus())) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static String resolveSpecialType(ArrayList<ChatSettings> paramList) {
		String result3;
		if (containsTypeThree(paramList)) {
			result3 = "2";
		} else {
			if (eightType.equals("8")) {
				result3 = "8";
			} else {
				if (sevenType.equals("7")) {
					result3 = "7";
				} else {
					if (containsTypeTwo(paramList)) {
						result3 = "1";
					} else {
						result3 = "5";
					}
				}
			}
		}
		return result3;
	}

	private static boolean containsTypeThree(ArrayList<ChatSettings> paramList) {
		boolean result = false;
		int size = paramList.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = (ChatSettings) paramList.get(k);
			if (3 == chatSettings.getCommentStatus()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean containsTypeTwo(ArrayList<ChatSettings> paramList) {
		boolean result = false;
		int size = paramList.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = (ChatSettings) paramList.get(k);
			if (2 == chatSettings.getCommentStatus()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static String resolveDefaultType(ArrayList<ChatSettings> paramList) {
		String result = "0";
		if (eightType.equals("8")) {
			result = "8";
		} else {
			if (sevenType.equals("7")) {
				result = "7";
			} else {
				if (containsWOne(paramList)) {
					result = "4";
				} else {
					if (containsPOne(paramList)) {
						result = "6";
					} else {
						result = "0";
					}
				}
			}
		}
		return result;
	}

	private static boolean containsWOne(ArrayList<ChatSettings> paramList) {
		boolean result = false;
		int size = paramList.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = (ChatSettings) paramList.get(k);
			if (1 == chatSettings.getUrl2Flag()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean containsPOne(ArrayList<ChatSettings> paramList) {
		boolean result = false;
		int size = paramList.size();
		for (int k = 0; k < size; k++) {
			ChatSettings chatSettings = (ChatSettings) paramList.get(k);
			if (1 == chatSettings.getActionFlag()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
