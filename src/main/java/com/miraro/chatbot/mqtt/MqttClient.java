/*
 * Process-wide store of server settings kept in static fields: setters write them and getters read
 * the current value at each use, so WebLauncher, for example, reads showUrl afresh on every call.
 * All values are null, 0 or false until set. The instance methods carry no state of their own and
 * forward each call to the MqttManager singleton, so both classes drive one connection.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.MqttManager;

/**
 * The default MQTT chat client (connection type 0 or -1): the server config the init tasks give
 * it, and the chat connection it shares with MqttManager.
 */
public class MqttClient {
    /**
     * Eager singleton; all the state it could expose lives in static fields or in MqttManager.
     */
    private static final MqttClient instance = new MqttClient();

    /**
     * Null until the matching setter runs; only some of these fields have getters.
     */
    private static String apiDomain;
    private static String vipChatDomain;
    private static String showUrl;
    private static String forumUrl;
    private static String forumBestUrl;
    private static String kcpServer;
    /**
     * 0 until setSvrPort runs, so a port read before init completes is 0.
     */
    private static int svrPort;
    private static boolean reward;
    private static String uploadUrl;
    private static String faqUrl;
    private static String faq1Url;
    private static String faq2Url;
    private static String pointUrl;

    public static MqttClient getInstance() {
        return instance;
    }

    public static void setApiDomain(String apiDomain) {
        MqttClient.apiDomain = apiDomain;
    }

    /** The api domain. */
    public static String getApiDomain() {
        return apiDomain;
    }

    public static void setVipChatDomain(String vipChatDomain) {
        MqttClient.vipChatDomain = vipChatDomain;
    }

    /** FAQ page url. */
    public static void setShowUrl(String showUrl) {
        MqttClient.showUrl = showUrl;
    }

    public static String getShowUrl() {
        return showUrl;
    }

    public static void setForumUrl(String forumUrl) {
        MqttClient.forumUrl = forumUrl;
    }

    public static void setForumBestUrl(String forumBestUrl) {
        MqttClient.forumBestUrl = forumBestUrl;
    }

    /** MQTT host. */
    public static void setKcpServer(String kcpServer) {
        MqttClient.kcpServer = kcpServer;
    }

    public static String getKcpServer() {
        return kcpServer;
    }

    /** MQTT port. */
    public static void setSvrPort(int svrPort) {
        MqttClient.svrPort = svrPort;
    }

    public static int getSvrPort() {
        return svrPort;
    }

    /** Whether rewards are on. */
    public static void setReward(boolean reward) {
        MqttClient.reward = reward;
    }

    public static void setUploadUrl(String uploadUrl) {
        MqttClient.uploadUrl = uploadUrl;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    /** FAQ list url. */
    public static void setFaqUrl(String faqUrl) {
        MqttClient.faqUrl = faqUrl;
    }

    public static String getFaqUrl() {
        return faqUrl;
    }

    /** FAQ op list (faqs1) url. */
    public static void setFaq1Url(String faq1Url) {
        MqttClient.faq1Url = faq1Url;
    }

    public static String getFaq1Url() {
        return faq1Url;
    }

    /** FAQ form list (faqs2) url. */
    public static void setFaq2Url(String faq2Url) {
        MqttClient.faq2Url = faq2Url;
    }

    public static String getFaq2Url() {
        return faq2Url;
    }

    /** Points url. */
    public static void setPointUrl(String pointUrl) {
        MqttClient.pointUrl = pointUrl;
    }

    public static String getPointUrl() {
        return pointUrl;
    }

    /**
     * This and every method below forward to MqttManager.getInstance(), so connection state,
     * pending requests and sessions are the manager's.
     */
    public boolean isInitialized() {
        return MqttManager.getInstance().isInitialized();
    }

    public String getConnectState() {
        return MqttManager.getInstance().getConnectState();
    }

    /**
     * The reconnect flag is passed through unchanged.
     */
    public void startSession(boolean reconnect) {
        MqttManager.getInstance().startSession(reconnect);
    }

    public void sendRequest(BaseCommand command) {
        MqttManager.getInstance().sendRequest(command);
    }

    /**
     * Hands the command to the manager's pending requests; when it is sent is decided there.
     */
    public void addPendingRequest(BaseCommand command) {
        MqttManager.getInstance().addPendingRequest(command);
    }

    public void reconnectIfNeeded(boolean reconnect) {
        MqttManager.getInstance().reconnectIfNeeded(reconnect);
    }

    public void disconnect() {
        MqttManager.getInstance().disconnect();
    }
}
