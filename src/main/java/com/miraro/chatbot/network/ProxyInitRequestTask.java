/*
 * Initialises the chat through a proxy: it posts app, device and language details as a form,
 * applies the reply to the same static settings InitRequestTask fills, and syncs the FAQ and AIML
 * files. Most hosts and addresses are constants here. The reply supplies only the port, file
 * names, topic, reward flag, chatLength and whatever pingNsdHosts reads. run sets sessionValid to
 * true and isReady to false, starts the proxy DAU thread, then calls requestProxyInit. An empty
 * reply or an exception is only logged, and nothing is retried.
 */
package com.miraro.chatbot.network;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.tasks.Faq2FetchTask;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.net.mqtt.TopicBuilder;
import com.miraro.chatbot.net.task.InitProxyDauTask;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatConstants;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.DeviceInfo;
import com.miraro.chatbot.utils.FaqSync;
import com.miraro.chatbot.utils.FileDownloadUtil;
import com.miraro.chatbot.utils.FileUtil;
import com.miraro.chatbot.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProxyInitRequestTask implements Runnable {
    private String serverHostBackup;
    private String apiDomain;
    private String gameInfo;
    private String forumUrl;
    private String forumBestUrl;
    private String operFileName;
    private String faqListUrl;
    private String vipChatDomain;
    private String resourceRoot;
    private String faqFileName;
    private String faqListUrl1;
    private String faqListUrl2;
    private String serverHost;
    private String showUrl;
    private String faqAimlFileName;
    private String svrPort;
    private String pointUrl;
    private String uploadUrl;
    private String topic;
    private boolean rewardEnabled;
    private String storyAimlFileName;

    /**
     * The parameter map is created once per task and reused, so running the same task again
     * overwrites the same keys.
     */
    private Map<String, String> params;
    private String storyAimlLocalName;
    private String faqAimlLocalName;

    private Context context;

    public ProxyInitRequestTask(Context context) {
        this.context = context;
    }
    
    private void requestProxyInit() {

        try {
            String httpResponse = fetchProxyInitResponse();
            if (TextUtils.isEmpty(httpResponse)) {
                // An empty reply leaves all settings untouched and starts no timer task. The log
                // line is the only effect.
                System.out.println("Elva SendRequestProxyTask responseStr is still null!! ");
            } else {
                JSONObject jsonObject = new JSONObject(httpResponse);
                System.out.println("Elva SendRequestProxyTask result:" + httpResponse);
                // fetchProxyInitResponse filled gameInfo, so it must run first, and the string
                // saved here is the one that was sent.
                FileUtil.saveGameInfo(gameInfo);
                applyResponse(jsonObject);
                saveConfigFiles();
            }

        } catch (Exception e) {
            System.out.println("Elva sendHttpProxyRequest responseStr is still Exception!!");
            e.printStackTrace();
        }

    }

    private void applyResponse(JSONObject jsonObject) {
        // These values ignore the reply. The MQTT host, its backup, and the FAQ, upload, show,
        // point and forum addresses are always the constants assigned here.
        serverHost = "app1.im.chatstudio.example";
        serverHostBackup = "app1.im.chatstudio.example";
        faqListUrl = "https://proxy.aihelp.net/elva/api/faqs";
        faqListUrl1 = "https://proxy.aihelp.net/elva/api/faqs1";
        faqListUrl2 = "https://proxy.aihelp.net/elva/api/faqs2";
        uploadUrl = "https://proxy.aihelp.net/FileService/api/upload";
        showUrl = "https://proxy.aihelp.net/elva/mFAQ/show.aspx";
        pointUrl = "https://proxy.aihelp.net/elva/api/point";
        forumUrl = "";
        forumBestUrl = "https://proxy.aihelp.net/forum/home/index/bestlist";
        apiDomain = "";
        vipChatDomain = "";
        // svrport must hold an integer string, since both apply methods parse it. Otherwise
        // NumberFormatException reaches requestProxyInit's catch and the file syncs are skipped.
        svrPort = jsonObject.optString("svrport");
        faqFileName = jsonObject.optString("faqFileName").replace("\"", "");
        operFileName = jsonObject.optString("OperFileName").replace("\"", "");
        storyAimlFileName = jsonObject.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = jsonObject.optString("faqAimlFileName").replace("\"", "");
        topic = jsonObject.optString("topic");
        rewardEnabled = jsonObject.optBoolean("isReward");
        storyAimlLocalName = FileDownloadUtil.buildAimlFileName(storyAimlFileName, true);
        faqAimlLocalName = FileDownloadUtil.buildAimlFileName(faqAimlFileName, false);
        resourceRoot = jsonObject.optString("");

        // Chat Length
        if (jsonObject.has("chatLength")) {
            String length = jsonObject.optString("chatLength");
            // An empty chatLength leaves the setting unchanged. A non-numeric one throws, which
            // requestProxyInit catches, so pingNsdHosts and saveConfigFiles are skipped.
            if (!TextUtils.isEmpty(length)) {
                ChatSettings.setChatLength(Integer.parseInt(length));
            }
        }

        FaqSync.pingNsdHosts(jsonObject);
    }

    private String fetchProxyInitResponse() {
        if (params == null) {
            params = new HashMap<>();
        }

        com.miraro.chatbot.entity.ChatSession hostConfig = ChatSession.getInstance().getHostConfig();
        gameInfo = DeviceInfo.getDeviceInfoString(context);

        params.put("appId", hostConfig.getAppId());
        params.put("appKey", hostConfig.getAppKey());
        params.put("domain", hostConfig.getDomain());
        params.put("deviceid", ChatSession.getInstance().getDeviceIds().getDeviceId());
        params.put("sdkVersion", ChatConstants.version);
        params.put("gameInfo", gameInfo);
        params.put("", ChatSettings.getInstance().getLanguage());

        // The form is written before the response is read. readResponse returns the body that
        // requestProxyInit tests for emptiness.
        HttpRequest httpRequest = new HttpRequest("https://proxy.aihelp.net/elva/api/init");
        httpRequest.writeForm(params);

        return httpRequest.readResponse();
    }

    private void saveConfigFiles() {
        // Settings are applied and the session started before the four file syncs, and a port
        // parse failure inside applyConfigDefaults skips all four.
        applyConfigDefaults();
        FaqSync.syncStoryAiml(resourceRoot, faqAimlFileName, storyAimlLocalName, faqAimlLocalName);
        FaqSync.syncFaq(resourceRoot, faqFileName);
        FaqSync.syncFaqOp(resourceRoot, operFileName);
        FaqSync.syncAiml(resourceRoot, storyAimlFileName, storyAimlLocalName, faqAimlLocalName);
    }

    private void applyConfigDefaults() {
        if (ChatUtils.isBlank(resourceRoot)) {
            resourceRoot = "";
        }

        if (ChatUtils.isBlank(forumUrl)) {
            forumUrl = "";
        }

        if (ChatUtils.isBlank(forumBestUrl)) {
            forumBestUrl = "https://proxy.aihelp.net/forum/home/index/bestlist";
        }

        applyMqttConfig();
        applyChatConfig();

        // The Faq2 fetch runs on its own thread and may overlap the session start and the file
        // syncs.
        new Thread(new Faq2FetchTask()).start();

        ChatSession.getInstance().startSession();
    }

    private void applyMqttConfig() {
        if (!ChatUtils.isBlank(apiDomain)) {
            MqttClient.setApiDomain(apiDomain);
        } else {
            MqttManager.setApiDomain("");
        }

        if (!ChatUtils.isBlank(vipChatDomain)) {
            MqttClient.setVipChatDomain(vipChatDomain);
        } else {
            MqttManager.setVipChatDomain("");
        }

        TopicBuilder.setTopicPrefix(topic);
        MqttClient.setShowUrl(showUrl);
        MqttClient.setForumUrl(forumUrl);
        MqttClient.setForumBestUrl(forumBestUrl);
        // MqttClient's kcp server is serverHostBackup, while applyChatConfig gives MqttManager
        // serverHost. Both get the same parsed port.
        MqttClient.setKcpServer(serverHostBackup);
        MqttClient.setSvrPort(Integer.parseInt(svrPort));
        MqttClient.setReward(rewardEnabled);
        MqttClient.setUploadUrl(uploadUrl);
        MqttClient.setFaqUrl(faqListUrl);
        MqttClient.setFaq1Url(faqListUrl1);
        MqttClient.setFaq2Url(faqListUrl2);
        MqttClient.setPointUrl(pointUrl);
    }

    private void applyChatConfig() {
        if (!ChatUtils.isBlank(apiDomain)) {
            MqttManager.setApiDomain(apiDomain);
        } else {
            MqttManager.setApiDomain("");
        }

        if (!ChatUtils.isBlank(vipChatDomain)) {
            MqttManager.setVipChatDomain(vipChatDomain);
        } else {
            MqttManager.setVipChatDomain("");
        }

        // This sets the same prefix again with the same value, so TopicBuilder ends up using the
        // reply's topic.
        TopicBuilder.setTopicPrefix(topic);
        MqttManager.setShowUrl(showUrl);
        MqttManager.setForumUrl(forumUrl);
        MqttManager.setForumBestUrl(forumBestUrl);
        MqttManager.setMqttHost(serverHost);
        MqttManager.setMqttPort(Integer.parseInt(svrPort));
        MqttManager.setReward(rewardEnabled);
        MqttManager.setUploadUrl(uploadUrl);
        MqttManager.setFaqUrl(faqListUrl);
        MqttManager.setFaq1Url(faqListUrl1);
        MqttManager.setFaq2Url(faqListUrl2);
        MqttManager.setPointUrl(pointUrl);
    }

    private void startDauReport() {
        InitProxyDauTask initProxyDauTask = new InitProxyDauTask();
        new Thread(initProxyDauTask, "").start();
    }

    @Override
    public void run() {
        try {
            // These flags are set before any request, and they keep these values if the init
            // fails.
            ChatMqttUtils.sessionValid = true;
            ElvaChat.isReady = false;
            startDauReport();
            requestProxyInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
