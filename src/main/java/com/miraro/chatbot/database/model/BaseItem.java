/*
 * Abstract base with protected title, image URL, id and validity fields; getters expose only
 * title, image URL and valid.
 */
package com.miraro.chatbot.database.model;

public abstract  class BaseItem {
	protected String title;
	protected String imgUrl;
	protected long id;
	protected int validFlag;
	protected boolean valid;

	public String getTitle(){
		return title;
	}
	public String getImgUrl(){
		return imgUrl;
	}
	public boolean isValid(){
		return valid;
	}
}
