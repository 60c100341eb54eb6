package com.miraro.chatbot.entity;

/**
 * Plain settings holder with no validation; numeric fields default to 0 and strings to null until
 * set.
 */
public class ChatSettings {
	private String platform;

	private String model;

	private String language;

	private String appVersion;

	private String osVersion;

	private String sdkVersion;

	private String channelId;

	private String appKey;

	private String region;

	private String locale;

	private String country;

	private String carrier;

	private String token;

	private String serverUrl;

	private String avatarUrl;

	/**
	 * The secret and token are kept as plain strings and returned as-is by their getters.
	 */
	private String secret;

	private String userId;
	
	private String deviceId;

	private String brand;

	private boolean localeShownAsNew;

	private boolean agentTyping;

	private boolean readInLocalMode;

	private boolean offlineEnabled;

	private boolean vibrateEnabled;

	private boolean soundEnabled;

	/**
	 * The int limits and delays carry no unit or range check here, so callers must supply sensible
	 * positive values themselves.
	 */
	private int maxMessages;

	private int maxSize;

	private int sessionTimeout;

	private int pollDelay;

	private int timeoutMs;

	private int maxConnections;

	private int retryCount;

	private int cacheSize;

	private int bufferSize;

	private int batchSize;

	private int retryDelay;





	public String getOsVersion() {
		return osVersion;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public boolean isReadInLocalMode() {
		return readInLocalMode;
	}

	public String getCountry() {
		return country;
	}

	public void setLocaleShownAsNew(boolean localeShownAsNew) {
		this.localeShownAsNew = localeShownAsNew;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The misspelled setter name is the one callers use, so renaming it breaks them; it sets
	 * readInLocalMode.
	 */
	public void setReardInLocalMode(boolean readInLocalMode) {
		this.readInLocalMode = readInLocalMode;
	}

	public String getLanguage() {
		return language;
	}

	public int getMaxMessages() {
		return maxMessages;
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

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setPollDelay(int pollDelay) {
		this.pollDelay = pollDelay;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void setDeviceId(String deviceId){
		this.deviceId=deviceId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isLocaleShownAsNew() {
		return localeShownAsNew;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPlatform() {
		return platform;
	}

	public void setAgentTyping(boolean agentTyping) {
		this.agentTyping = agentTyping;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getDeviceId(){
		return deviceId;
	}

	public void setMaxMessages(int maxMessages) {
		this.maxMessages = maxMessages;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getLocale() {
		return locale;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public int getPollDelay() {
		return pollDelay;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getRegion() {
		return region;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public String getCarrier() {
		return carrier;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public String getSecret() {
		return secret;
	}

	public String getBrand() {
		return brand;
	}

	public String getModel() {
		return model;
	}

	public void setOfflineEnabled(boolean offlineEnabled) {
		this.offlineEnabled = offlineEnabled;
	}

	public boolean isOfflineEnabled() {
		return offlineEnabled;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

}
