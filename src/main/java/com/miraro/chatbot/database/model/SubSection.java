package com.miraro.chatbot.database.model;

/**
 * A parent section grouping other sections: its id and title are the parent's.
 */
public class SubSection extends ChatSession {

	public SubSection(long id, String sectionId, String title, int isValid) {
		// Stored with exactly the fields of ChatSession; only the type tells a parent apart.
		super(id, sectionId, title, isValid);
	}
}
