/*
 * Fetches the chat configuration with the app id and language, then copies it into static settings
 * of MqttClient, MqttManager, TopicBuilder and ChatSettings before syncing FAQ and AIML files. run
 * clears the ready flags, starts a DAU report thread and calls requestInit. requestInit chains
 * fetchInitResponse, applyResponse and saveConfigFiles in that order, because each later step
 * reads fields the earlier one filled. An empty response or any exception along the way starts
 * TimerManager's timer task instead.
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
import com.miraro.chatbot.net.task.DauStatTask;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.DeviceInfo;
import com.miraro.chatbot.utils.FaqSync;
import com.miraro.chatbot.utils.FileDownloadUtil;
import com.miraro.chatbot.utils.FileUtil;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.view.ActivityHolder;

import org.json.JSONObject;

public class InitRequestTask implements Runnable {
    /**
     * These fields hold values from the last init response. applyResponse sets them and the apply
     * and sync methods read them, so they only have meaning after applyResponse has run.
     */
    private String storyAimlLocalName;
    private String faqAimlLocalName;
    private String forumUrl;
    private String forumBestUrl;
    private String operFileName;
    private String faqListUrl;
    private String vipChatDomain;
    private String resourceRoot;
    private String faqFileName;
    private String apiDomain;
    private String faqListUrl1;
    private String kcpServer;
    private String faqListUrl2;
    private String serverAddress;
    private String showUrl;
    private String faqAimlFileName;
    private String svrPort;
    private String pointUrl;
    private String uploadUrl;
    private String topic;
    private boolean rewardEnabled;
    private String storyAimlFileName;

    private Context context;

    public InitRequestTask(Context context) {
        this.context = context;
    }

    private void requestInit() {
        try {
            String httpResponse = fetchInitResponse();
            if (TextUtils.isEmpty(httpResponse)) {
                TimerManager.getInstance().startTimerTask(ActivityHolder.getActivity());
            } else {
                // Parsing comes before anything is saved, so malformed JSON throws into the catch
                // below and leaves device info and settings untouched.
                JSONObject jsonObject = new JSONObject(httpResponse);
                System.out.println("Elva SendRequestNewTask result:" + httpResponse);
                FileUtil.saveGameInfo(DeviceInfo.getDeviceInfoString(context));
                applyResponse(jsonObject);
                saveConfigFiles();
            }
        } catch (Exception e) {
            TimerManager.getInstance().startTimerTask(ActivityHolder.getActivity());
            e.printStackTrace();
        }

    }

    private void applyResponse(JSONObject jsonObject) {
        serverAddress = jsonObject.optString("");
        kcpServer = jsonObject.optString("kcpServer");
        faqListUrl = jsonObject.optString("");
        faqListUrl1 = jsonObject.optString("");
        faqListUrl2 = jsonObject.optString("");
        svrPort = jsonObject.optString("svrport");
        uploadUrl = jsonObject.optString("upload");
        showUrl = jsonObject.optString("show_url");
        pointUrl = jsonObject.optString("point");
        forumUrl = jsonObject.optString("forumUrl");
        forumBestUrl = jsonObject.optString("forumBestUrl");
        apiDomain = jsonObject.optString("apiDomain");
        vipChatDomain = jsonObject.optString("vipChatDomain");
        // Quote characters are stripped from each file name before it is used for local names and
        // syncing.
        faqFileName = jsonObject.optString("faqFileName").replace("\"", "");
        operFileName = jsonObject.optString("OperFileName").replace("\"", "");
        storyAimlFileName = jsonObject.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = jsonObject.optString("faqAimlFileName").replace("\"", "");
        topic = jsonObject.optString("topic");
        rewardEnabled = jsonObject.optBoolean("isReward");
        // The local names come from FileDownloadUtil, with true for the story file and false for
        // the FAQ file.
        storyAimlLocalName = FileDownloadUtil.buildAimlFileName(storyAimlFileName, true);
        faqAimlLocalName = FileDownloadUtil.buildAimlFileName(faqAimlFileName, false);
        resourceRoot = jsonObject.optString("");

        // Chat Length
        if (jsonObject.has("chatLength")) {
            String chatLengthVal = jsonObject.optString("chatLength");
            // A present but empty chatLength leaves the setting unchanged. A non-numeric one
            // throws NumberFormatException, which requestInit catches, so pingNsdHosts and all of
            // saveConfigFiles are skipped.
            if (!TextUtils.isEmpty(chatLengthVal)) {
                ChatSettings.setChatLength(Integer.parseInt(chatLengthVal));
            }
        }

        FaqSync.pingNsdHosts(jsonObject);
    }

    private String fetchInitResponse() {
        StringBuilder urlBuilder = new StringBuilder();
        com.miraro.chatbot.entity.ChatSession hostConfig = ChatSession.getInstance().getHostConfig();
        urlBuilder.append("https://cs30.net/elva/api/initget");
        urlBuilder.append("?appId=");
        urlBuilder.append(hostConfig.getAppId());
        urlBuilder.append("");
        urlBuilder.append(ChatSettings.getInstance().getLanguage());
        System.out.println("Elva SendRequestNewTask req:" + urlBuilder.toString());
        return HttpRequest.httpGet(urlBuilder.toString());
    }

    private void saveConfigFiles() {
        // Defaults and client settings are applied, and the session is started, before any of the
        // four file syncs is called.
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
            forumBestUrl = "https://aihelp.net/forum/home/index/bestlist";
        }

        applyMqttConfig();
        applyChatConfig();

        // The Faq2 fetch runs on its own thread, so it may still be running while startSession and
        // the file syncs execute.
        new Thread(new Faq2FetchTask()).start();

        ChatSession.getInstance().startSession();
    }

    /**
     * MqttClient is configured before MqttManager. A svrport value that isn't an integer makes
     * parseInt throw here, so MqttManager and the file syncs are never reached and requestInit
     * starts the timer task.
     */
    private void applyMqttConfig() {
        if (!ChatUtils.isBlank(apiDomain)) {
            MqttClient.setApiDomain(apiDomain);
        } else {
            MqttClient.setApiDomain("cs30.net");
        }

        if (!ChatUtils.isBlank(vipChatDomain)) {
            MqttClient.setVipChatDomain(vipChatDomain);
        } else {
            MqttClient.setVipChatDomain("");
        }

        // Both apply methods set the same static TopicBuilder prefix, so every builder's topic
        // becomes prefix/appId/userId. A topic of "t1" gives "t1/app/u2".
        TopicBuilder.setTopicPrefix(topic);
        MqttClient.setShowUrl(showUrl);
        MqttClient.setForumUrl(forumUrl);
        MqttClient.setForumBestUrl(forumBestUrl);
        MqttClient.setKcpServer(kcpServer);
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
            MqttManager.setApiDomain("cs30.net");
        }

        if (!ChatUtils.isBlank(vipChatDomain)) {
            MqttManager.setVipChatDomain(vipChatDomain);
        } else {
            MqttManager.setVipChatDomain("");
        }

        TopicBuilder.setTopicPrefix(topic);
        MqttManager.setShowUrl(showUrl);
        MqttManager.setForumUrl(forumUrl);
        MqttManager.setForumBestUrl(forumBestUrl);
        // MqttManager takes its host from serverAddress, while MqttClient takes kcpServer at the
        // matching step. Both get the same parsed port.
        MqttManager.setMqttHost(serverAddress);
        MqttManager.setMqttPort(Integer.parseInt(svrPort));
        MqttManager.setReward(rewardEnabled);
        MqttManager.setUploadUrl(uploadUrl);
        MqttManager.setFaqUrl(faqListUrl);
        MqttManager.setFaq1Url(faqListUrl1);
        MqttManager.setFaq2Url(faqListUrl2);
        MqttManager.setPointUrl(pointUrl);
    }

    private void startDauReport() {
        DauStatTask dauStatTask = new DauStatTask(context);
        // The DAU report is not awaited and runs alongside the init request.
        new Thread(dauStatTask, "").start();
    }

    @Override
    public void run() {
        try {
            // Both flags are cleared before any network work, and nothing in this class sets them
            // back, so they stay false when the request fails.
            ChatMqttUtils.sessionValid = false;
            ElvaChat.isReady = false;
            startDauReport();
            requestInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
