package com.miraro.chatbot.database.model;

public class FaqItem extends BaseItem {
	private String faqId;
	private String publishId;
	private String sectionId;
	private int rank = 0;
	private int helpfulCount = 0;
	private String imgUrlText;
	private String lastUpdateTimeText;
	private String lastUpdateDate;
	public FaqItem() {
	}

	/**
	 * Leaves lastUpdateTime at 0 and the three text fields null; use the longer overloads to set
	 * them.
	 */
	public FaqItem(String faqId, String publishId, String imgUrl, String title,
			String secionId, int position, int rank) {
		this.faqId =faqId;
		this.publishId = publishId;
		this.imgUrl = imgUrl;
		this.title = title;
		this.sectionId = secionId;
		this.position = position;
		this.rank = rank;
	}
	/**
	 * The three trailing strings are stored as given, with no parsing or check against
	 * lastUpdateTime.
	 */
	public FaqItem(String faqId, String publishId, String imgUrl, String title,
			String secionId, int position, int rank,String lastUpdateTimeText,String lastUpdateDate,String imgUrlText) {
		this.faqId =faqId;
		this.publishId = publishId;
		this.imgUrl = imgUrl;
		this.title = title;
		this.sectionId = secionId;
		this.position = position;
		this.rank = rank;
		this.lastUpdateTimeText = lastUpdateTimeText;
		this.lastUpdateDate = lastUpdateDate;
		this.imgUrlText = imgUrlText;
	}
	
	/**
	 * Delegates first, then sets lastUpdateTime, since an explicit this() call must be the first
	 * statement.
	 */
	public FaqItem(long lastUpdateTime, String faqId, String publishId, String imgUrl, String title,
			String secionId, int position, int rank) {
		this(faqId, publishId, imgUrl, title, secionId, position,
				rank);
		this.lastUpdateTime = lastUpdateTime;
	}

	public FaqItem(long lastUpdateTime, String faqId, String publishId, String imgUrl, String title,
			String secionId, int position, int rank,String lastUpdateTimeText,String lastUpdateDate,String imgUrlText) {
		this(faqId, publishId, imgUrl, title, secionId, position,
				rank,lastUpdateTimeText,lastUpdateDate,imgUrlText);
		this.lastUpdateTime = lastUpdateTime;
	}



	/**
	 * Rank and helpfulCount start at 0 and are the only fields that can change after construction.
	 */
	public void setRank(int rank){
		this.rank = rank;
	}
    public void setHelpfulCount(int count){
    	this.helpfulCount = count;
    }
    public int getRank(){
    	return rank;
    }
    public String getSectionId(){
    	return sectionId;
    }
    public String getFaqId(){
    	return faqId;
    }
    public String getLastUpdateTimeText(){
    	return lastUpdateTimeText;
    }
    public int getHelpfulCount(){
    	return helpfulCount;
    }
	public String getImgUrlText() {
		return imgUrlText;
	}
 }
