package com.miraro.chatbot.entity;

import com.miraro.chatbot.utils.ChatUtils;

public class ChatSession {

	private String sessionId;

	private String chatId;
	
	private String sessionToken;

	private String channel;
	
    private String groupId;

    private String agentName;

    private String customerName;

    private String greeting;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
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
    		String appId = com.miraro.chatbot.data.ChatConfig.getInstance().getAppId();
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

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

}
