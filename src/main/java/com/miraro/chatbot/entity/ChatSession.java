package com.miraro.chatbot.entity;

import com.miraro.chatbot.utils.ChatUtils;

public class ChatSession {

	private String appKey;

	private String appId;
	
	private String deviceToken;

	private String hostPackageName;
	
    private String hostAppVersion;

    private String domain;

    private String hostAppName;

    private String downloadPath;

    public String getHostAppName() {
        return hostAppName;
    }

    public void setHostAppName(String hostAppName) {
        this.hostAppName = hostAppName;
    }

    public String getHostAppVersion() {
        return hostAppVersion;
    }

    public void setHostAppVersion(String hostAppVersion) {
		this.hostAppVersion = hostAppVersion;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * A blank app id is replaced by the saved app id on read and stored, so later reads skip
	 * the lookup; null is returned if both are blank.
	 */
	public String getAppId() {
		// falls back to the saved app id while no app id is set
		if(ChatUtils.isBlank(appId)){
    		String savedAppId = com.miraro.chatbot.data.ChatSettings.getInstance().getAppId();
    		if(!ChatUtils.isBlank(savedAppId)){
    			setAppId(savedAppId);
    		}
        }
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

}
