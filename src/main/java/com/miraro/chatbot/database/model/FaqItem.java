package com.miraro.chatbot.database.model;

public class FaqItem extends BaseItem {
	private String faqId;
	private String publishId;
	private String body;
	private int helpfulVote = 0;
	private int matchCount = 0;
	private String imgUrlText;
	private String lastUpdateTimeText;
	private String lastUpdateDate;
	public FaqItem() {
	}

	/**
	 * Leaves id at 0 and the three text fields null; use the longer overloads to set
	 * them.
	 */
	public FaqItem(String faqId, String publishId, String sectionId, String title,
			String body, int isValid, int helpfulVote) {
		this.faqId =faqId;
		this.publishId = publishId;
		this.imgUrl = sectionId;
		this.title = title;
		this.body = body;
		this.validFlag = isValid;
		this.helpfulVote = helpfulVote;
	}
	/**
	 * The three trailing strings are stored as given, with no parsing or check against
	 * the id.
	 */
	public FaqItem(String faqId, String publishId, String sectionId, String title,
			String body, int isValid, int helpfulVote,String lastUpdateTimeText,String lastUpdateDate,String imgUrlText) {
		this.faqId =faqId;
		this.publishId = publishId;
		this.imgUrl = sectionId;
		this.title = title;
		this.body = body;
		this.validFlag = isValid;
		this.helpfulVote = helpfulVote;
		this.lastUpdateTimeText = lastUpdateTimeText;
		this.lastUpdateDate = lastUpdateDate;
		this.imgUrlText = imgUrlText;
	}
	
	/**
	 * Delegates first, then sets id, since an explicit this() call must be the first
	 * statement.
	 */
	public FaqItem(long id, String faqId, String publishId, String sectionId, String title,
			String body, int isValid, int helpfulVote) {
		this(faqId, publishId, sectionId, title, body, isValid,
				helpfulVote);
		this.id = id;
	}

	public FaqItem(long id, String faqId, String publishId, String sectionId, String title,
			String body, int isValid, int helpfulVote,String lastUpdateTimeText,String lastUpdateDate,String imgUrlText) {
		this(faqId, publishId, sectionId, title, body, isValid,
				helpfulVote,lastUpdateTimeText,lastUpdateDate,imgUrlText);
		this.id = id;
	}



	/**
	 * helpfulVote and matchCount start at 0 and are the only fields that change after construction.
	 */
	public void setHelpfulVote(int helpfulVote){
		this.helpfulVote = helpfulVote;
	}
    public void setMatchCount(int count){
    	this.matchCount = count;
    }
    public int getHelpfulVote(){
    	return helpfulVote;
    }
    public String getBody(){
    	return body;
    }
    public String getFaqId(){
    	return faqId;
    }
    public String getLastUpdateTimeText(){
    	return lastUpdateTimeText;
    }
    public int getMatchCount(){
    	return matchCount;
    }
	public String getImgUrlText() {
		return imgUrlText;
	}
 }
