package com.miraro.chatbot.entity;

import com.miraro.chatbot.utils.ChatUtils;

public class ChatSession {

	private String sessionId;

	private String chatId;
	
	private String sessionToken;

	private String hostPackageName;
	
    private String appVersion;

    private String agentName;

    private String appName;

    private String downloadPath;

    public String getAppName() {
        return appName;
    }

    public void setHostApplicationName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setHostAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getHostPackageName() {
		return hostPackageName;
	}

	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * A blank chat id is replaced by the configured app id on read and stored, so later reads skip
	 * the lookup; null is returned if both are blank.
	 */
	public String getChatId() {
		// falls back to the configured app id while no chat id is set
		if(ChatUtils.isBlank(chatId)){
    		String appId = com.miraro.chatbot.data.ChatSettings.getInstance().getAppId();
    		if(!ChatUtils.isBlank(appId)){
    			setChatId(appId);
    		}
        }
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

    public String getStoragePath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

}
