package com.miraro.chatbot.database.model;

/**
 * A FAQ section as stored in the sections table.
 */
public class ChatSession extends BaseItem {
	protected String sectionId;

	public ChatSession() {
	}

	/**
	 * @param id row id, as FaqItem keeps it
	 * @param sectionId section id
	 * @param title section title
	 * @param isValid 1 for a valid section
	 */
	public ChatSession(long id, String sectionId, String title, int isValid) {
		// The row id is kept as given.
		this.id = id;
		this.sectionId = sectionId;
		this.title = title;
		// Any value other than 1 marks the section invalid.
		this.valid = isValid == 1;
	}

	public String getSectionId() {
		return sectionId;
	}
}
