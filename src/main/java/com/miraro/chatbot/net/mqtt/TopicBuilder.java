package com.miraro.chatbot.net.mqtt;

public class TopicBuilder {
    private static String topicPrefix = "topic";
    private String category;
    private String identifier;

    /**
     * Create topic builder.
     * @param identifier identifier of the topic.
     * @param category category of the topic.
     */
    public TopicBuilder(String identifier, String category) {
        this.category = category;
        this.identifier = identifier;
    }

    public static void setTopicPrefix(String topicPrefix) {
        TopicBuilder.topicPrefix = topicPrefix;
    }

    public String getTopic() {
        return topicPrefix + "/" + category + "/" + identifier;
    }

    public String getSubscribeTopic() {
        return "elva/" + getTopic() + "/#";
    }

}
