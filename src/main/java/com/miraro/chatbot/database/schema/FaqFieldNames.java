/*
 * Two fixed field-name lists: the full list repeats the short list's six names in the same order,
 * then adds three more.
 */
package com.miraro.chatbot.database.schema;

public class FaqFieldNames {
	public static final String[] shortFieldNames = new String[] { "faqId",
			"publishId", "sectionId", "title", "isValid", "isHelpFull" };
	public static final String[] fullFieldNames = new String[] { "faqId",
			"publishId", "sectionId", "title", "isValid", "isHelpFull",
			"lastUpdateTime", "lastUpdateDate", "imgUrl" };
}
