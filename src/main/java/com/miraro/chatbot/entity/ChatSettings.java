/*
 * A flat, mutable bag of chat settings and message fields: strings for ids, URLs and text,
 * booleans for modes, and ints for flags and counters, each read or written by its own accessor.
 * No accessor touches more than one field, so setting one value never changes another, and nothing
 * checks that values make sense together.
 */
package com.miraro.chatbot.entity;

/**
 * One chat message entry, a plain holder with no validation; numeric fields default to 0 and strings
 * to null until set.
 */
public class ChatSettings {
	/**
	 * Held as text; nothing here parses it or checks its format, so any string, including an empty
	 * one, is kept.
	 */
	private String timeStamp;

	/**
	 * Device description strings such as model and OS version are stored and returned unchanged,
	 * and stay null until set.
	 */
	private String model;

	private String tagName;

	private String url2Type;

	private String osVersion;

	private String url2Id;

	private String senderName;

	private String appKey;

	private String replyStr;

	private String urlContent;

	private String question;

	private String startStr;

	private String actionStr;

	/**
	 * No URL check happens on set, so a malformed or empty value comes back unchanged from
	 * getServerUrl.
	 */
	private String serverUrl;

	private String message;

	/**
	 * The url2Title and actionStr are kept as plain strings and returned as-is by their getters.
	 */
	private String url2Title;

	private String userId;
	
	/**
	 * urlTitle, urlContent and urlFlag form one link group, and the url2 fields form a second
	 * group that also has a type and an id. Each field is set on its own, so a group can be half
	 * filled, and readers should not assume its fields agree.
	 */
	private String urlTitle;

	private String url2Content;

	/**
	 * Every boolean field defaults to false until its setter runs.
	 */
	private boolean localeShownAsNew;

	private boolean agentTyping;

	private boolean readInLocalMode;

	private boolean formChat;

	private boolean wildcardReply;

	private boolean localImage;

	/**
	 * The int ids and flags carry no range check here, so callers must supply sensible values
	 * themselves.
	 */
	private int tagId;

	private int imgFlag;

	/**
	 * The int is passed through as given, so zero or a negative value is stored unchanged; the
	 * unit is left to callers.
	 */
	private int sessionTimeout;

	private int urlFlag;

	private int commentStatus;

	private int actionFlag;

	/**
	 * Changed only by replacing the whole value through setRetryCount; there is no increment or
	 * reset method here.
	 */
	private int retryCount;

	private int startFlag;

	private int robotExtras;

	/**
	 * Stored as given; zero is not replaced by any default, so callers that read it must handle 0
	 * themselves.
	 */
	private int batchSize;

	private int url2Flag;





	public String getOsVersion() {
		return osVersion;
	}

	public int getImgFlag() {
		return imgFlag;
	}

	public boolean isReadInLocalMode() {
		return readInLocalMode;
	}

	public String getQuestion() {
		return question;
	}

	public void setLocaleShownAsNew(boolean localeShownAsNew) {
		this.localeShownAsNew = localeShownAsNew;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Writes the field read by isReadInLocalMode; the setter's name differs from the getter's, so
	 * search for both names when renaming.
	 */
	public void setReardInLocalMode(boolean readInLocalMode) {
		this.readInLocalMode = readInLocalMode;
	}

	public String getTagName() {
		return tagName;
	}

	public int getTagId() {
		return tagId;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public boolean isAgentTyping() {
		return agentTyping;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setRobotExtras(int robotExtras) {
		this.robotExtras = robotExtras;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUrlFlag(int urlFlag) {
		this.urlFlag = urlFlag;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setActionFlag(int actionFlag) {
		this.actionFlag = actionFlag;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setCommentStatus(int commentStatus) {
		this.commentStatus = commentStatus;
	}

	public void setUrlTitle(String urlTitle){
		this.urlTitle=urlTitle;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setUrlContent(String urlContent) {
		this.urlContent = urlContent;
	}

	/**
	 * Pairs with setLocaleShownAsNew and returns false for a fresh instance.
	 */
	public boolean isLocaleShownAsNew() {
		return localeShownAsNew;
	}

	public String getMessage() {
		return message;
	}

	public void setStartFlag(int startFlag) {
		this.startFlag = startFlag;
	}

	public void setActionStr(String actionStr) {
		this.actionStr = actionStr;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Nothing in this class resets the flag, so it keeps the last value written until this setter
	 * is called again.
	 */
	public void setAgentTyping(boolean agentTyping) {
		this.agentTyping = agentTyping;
	}

	public void setUrl2Flag(int url2Flag) {
		this.url2Flag = url2Flag;
	}

	public void setReplyStr(String replyStr) {
		this.replyStr = replyStr;
	}

	public int getRobotExtras() {
		return robotExtras;
	}

	public void setImgFlag(int imgFlag) {
		this.imgFlag = imgFlag;
	}

	public void setUrl2Content(String url2Content) {
		this.url2Content = url2Content;
	}

	public String getUrlTitle(){
		return urlTitle;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUrlContent() {
		return urlContent;
	}

	public void setStartStr(String startStr) {
		this.startStr = startStr;
	}

	public int getUrlFlag() {
		return urlFlag;
	}

	public void setUrl2Title(String url2Title) {
		this.url2Title = url2Title;
	}

	public String getActionStr() {
		return actionStr;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getReplyStr() {
		return replyStr;
	}

	public void setUrl2Type(String url2Type) {
		this.url2Type = url2Type;
	}

	public int getActionFlag() {
		return actionFlag;
	}

	public void setUrl2Id(String url2Id) {
		this.url2Id = url2Id;
	}

	public int getCommentStatus() {
		return commentStatus;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getUrl2Type() {
		return url2Type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUrl2Id() {
		return url2Id;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getStartFlag() {
		return startFlag;
	}

	public String getStartStr() {
		return startStr;
	}

	public int getUrl2Flag() {
		return url2Flag;
	}

	public String getUrl2Title() {
		return url2Title;
	}

	public String getUrl2Content() {
		return url2Content;
	}

	public String getModel() {
		return model;
	}

	public void setFormChat(boolean formChat) {
		this.formChat = formChat;
	}

	public boolean isFormChat() {
		return formChat;
	}

	public void setWildcardReply(boolean wildcardReply) {
		this.wildcardReply = wildcardReply;
	}

	public void setLocalImage(boolean localImage) {
		this.localImage = localImage;
	}

}
