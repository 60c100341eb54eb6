package com.miraro.chatbot.net.mqtt;

public class TopicBuilder {
    private static String topicPrefix = "topic";
    private String appId;
    private String userId;

    /**
     * Create topic builder.
     * @param userId the user of the topic.
     * @param appId the app of the topic.
     */
    public TopicBuilder(String userId, String appId) {
        this.appId = appId;
        this.userId = userId;
    }

    public static void setTopicPrefix(String topicPrefix) {
        TopicBuilder.topicPrefix = topicPrefix;
    }

    public String getTopic() {
        return topicPrefix + "/" + appId + "/" + userId;
    }

    public String getSubscribeTopic() {
        return "elva/" + getTopic() + "/#";
    }

}
