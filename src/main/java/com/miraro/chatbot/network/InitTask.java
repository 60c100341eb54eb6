/*
 * Runs the start-up handshake on whatever thread executes it. run clears the session-valid and
 * ready flags, then fetchInit posts device and app parameters to the init endpoint, falling back
 * to a second URL and then to a ProxyInitRequestTask when responses are empty. A JSON reply is
 * copied into fields by applyConfig and pushed into MqttClient, MqttManager and TopicBuilder by
 * applySettings, which also starts a FAQ2 fetch thread and the session before FaqSync downloads
 * the resource files. When the reply sets initPeriod, a GameInitTask is scheduled on the given
 * timer.
 */
package com.miraro.chatbot.network;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.net.mqtt.TopicBuilder;
import com.miraro.chatbot.tasks.Faq2FetchTask;
import com.miraro.chatbot.net.task.GameInitTask;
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
import java.util.Timer;

import org.json.JSONObject;

public class InitTask implements Runnable{
    /**
     * Zero, also the value when the key is absent, disables scheduling.
     */
    private long initPeriod;
    private String chatServer;
    private String kcpServer;
    private String faqListUrl;
    private String faqListUrl1;
    private String faqListUrl2;
    private String svrPort;
    private String uploadUrl;
    private String pointUrl;
    private String showUrl;
    private String apiDomain;
    private String vipChatDomain;
    private Context context;
    private String faqFileName;
    private String operFileName;
    private String gameInfo;
    /**
     * Filled by requestInit and reused for the fallback request, so requestInit must run before
     * the fallback is built.
     */
    private Map<String, String> requestParams;
    private String forumUrl;
    private String forumBestUrl;
    private boolean reward;
    private String topic;
    private String storyAimlFileName;
    private String faqAimlFileName;
    private String storyAimlLocalName;
    private String faqAimlLocalName;
    private String resourceRoot;
    private Timer timer;

    public InitTask(Context context, Timer timer) {
        this.context = context;
        this.timer = timer;

    }

    /**
     * requestInit always runs first; only an empty response triggers the fallback, which uses the
     * session's chat URL when set and a fixed default otherwise. If that is also empty the proxy
     * task starts and no reply is applied. Any exception, including a reply that is not valid
     * JSON, is printed and ends the method.
     */
    private void fetchInit()
    {
        try{
            HttpRequest request;

            String result = requestInit();
            if (TextUtils.isEmpty(result)){
                String chatUrl = ChatSession.getInstance().getChatUrl();
                if (!ChatUtils.isBlank(chatUrl)){
                    String fallbackUrl = String.format("http://%s/elva/api/init", chatUrl);
                    System.out.println("Elva sendHttpRequest fallbackUrl is:" + fallbackUrl);
                    request = new HttpRequest(fallbackUrl);
                }else{
                    request = new HttpRequest("http://service.example/elva/api/init");
                    System.out.println("Elva sendHttpRequest SDK_INIT_URL_FALLBACK is:http://service.example/elva/api/init");
                }
                request.writeForm(requestParams);
                result = request.readResponse();
                if (TextUtils.isEmpty(result)){
                    startFallbackTask();
                    return;
                }
            }
            JSONObject response = new JSONObject(result);
            System.out.println("Elva SendRequestNewTask result:" + result);

            // gameInfo was filled in by requestInit.
            FileUtil.saveGameInfo(gameInfo);

            applyConfig(response);

            applyResources();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Settings are applied before the four FaqSync calls, which use resourceRoot after
     * applySettings has turned a blank one into an empty string.
     */
    private void applyResources() {
        //save settings
        applySettings();

        // sync Aiml
        FaqSync.syncStoryAiml(resourceRoot, faqAimlFileName, storyAimlLocalName, faqAimlLocalName);
        // sync Faq info
        FaqSync.syncFaq(resourceRoot, faqFileName);
        // sync FaqOp info
        FaqSync.syncFaqOp(resourceRoot, operFileName);
        // sync Aiml
        FaqSync.syncAiml(resourceRoot, storyAimlFileName, storyAimlLocalName, faqAimlLocalName);
    }

    /**
     * Absent keys give an empty string, 0 or false rather than null. Quote characters are removed
     * from the file names before the local AIML names are derived from them. A chatLength that is
     * present but not an integer makes parseInt throw, skipping pingNsdHosts and everything after
     * applyConfig in fetchInit.
     */
    private void applyConfig(JSONObject response) {
        chatServer = response.optString("");
        kcpServer = response.optString("kcpServer");
        faqListUrl = response.optString("");
        faqListUrl1 = response.optString("");
        faqListUrl2 = response.optString("");
        svrPort = response.optString("svrport");
        uploadUrl = response.optString("upload");
        showUrl = response.optString("show_url");
        pointUrl = response.optString("point");
        forumUrl = response.optString("forumUrl");
        forumBestUrl = response.optString("forumBestUrl");
        apiDomain = response.optString("apiDomain");
        this.vipChatDomain = response.optString("vipChatDomain");
        faqFileName = response.optString("faqFileName").replace("\"", "");
        operFileName = response.optString("OperFileName").replace("\"", "");
        storyAimlFileName = response.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = response.optString("faqAimlFileName").replace("\"", "");
        topic = response.optString("topic");
        reward = response.optBoolean("isReward");

        storyAimlLocalName = FileDownloadUtil.buildAimlFileName(storyAimlFileName, true);
        faqAimlLocalName = FileDownloadUtil.buildAimlFileName(faqAimlFileName, false);
        resourceRoot = response.optString("");
        initPeriod = response.optLong("initPeriod");

        if (response.has("chatLength")){
            String chatLength = response.optString("chatLength");
            if (!TextUtils.isEmpty(chatLength)){
                ChatSettings.setChatLength(Integer.parseInt(chatLength));
            }

        }
        FaqSync.pingNsdHosts(response);
    }

    private String requestInit()
    {
        if (requestParams == null){
            requestParams = new HashMap<String, String>();
        }

        com.miraro.chatbot.entity.ChatSession config = ChatSession.getInstance().getHostConfig();

        gameInfo = DeviceInfo.getDeviceInfoString(context);

        requestParams.put("appId", config.getAppId());
        requestParams.put("appKey", config.getAppKey());
        requestParams.put("domain", config.getDomain());
        requestParams.put("deviceid", ChatSession.getInstance().getDeviceIds().getDeviceId());
        requestParams.put("sdkVersion", ChatConstants.version);
        requestParams.put("gameInfo", gameInfo);
        requestParams.put("", ChatSettings.getInstance().getLanguage());
        String url = "https://service.example/elva/api/init";
        HttpRequest request = new HttpRequest(url);
        request.writeForm(requestParams);
        return request.readResponse();
    }

    private void applySettings()
    {
        if (ChatUtils.isBlank(resourceRoot)){
            resourceRoot = "";
        }
        if (ChatUtils.isBlank(forumUrl)){
            forumUrl = "";
        }
        if (ChatUtils.isBlank(forumBestUrl)){
            forumBestUrl = "https://forum.example/forum/home/index/bestlist";
        }

        //apply MQTT settings
        applyMqttSettings();
        //apply ELVA settings
        applyHttpSettings();
        // fetch FAQ2 list
        new Thread(new Faq2FetchTask()).start();


        // start session
        ChatSession.getInstance().startSession();

    }

    /**
     * A missing svrport gives an empty string and parseInt throws; fetchInit's catch then skips
     * the HTTP settings, the FAQ2 thread, the session start and all resource syncs.
     */
    private void applyMqttSettings(){
        if (!ChatUtils.isBlank(apiDomain)){
            MqttClient.setApiDomain(apiDomain);
        }else{
            MqttClient.setApiDomain("service.example");
        }
        if (!ChatUtils.isBlank(vipChatDomain)){
            MqttClient.setVipChatDomain(vipChatDomain);
        }else{
            MqttClient.setVipChatDomain("");
        }
        TopicBuilder.setTopicPrefix(topic);
        MqttClient.setShowUrl(showUrl);
        MqttClient.setForumUrl(forumUrl);
        MqttClient.setForumBestUrl(forumBestUrl);
        MqttClient.setKcpServer(kcpServer);
        MqttClient.setSvrPort(Integer.parseInt(svrPort));
        MqttClient.setReward(reward);
        MqttClient.setUploadUrl(uploadUrl);
        MqttClient.setFaqUrl(faqListUrl);
        MqttClient.setFaq1Url(faqListUrl1);
        MqttClient.setFaq2Url(faqListUrl2);
        MqttClient.setPointUrl(pointUrl);

    }
    /**
     * Mirrors applyMqttSettings for MqttManager, except that the host comes from chatServer where
     * MqttClient received kcpServer; the topic prefix is set again with the same value.
     */
    private void applyHttpSettings(){
        if (!ChatUtils.isBlank(apiDomain)){
            MqttManager.setApiDomain(apiDomain);
        }else{
            MqttManager.setApiDomain("service.example");
        }
        if (!ChatUtils.isBlank(vipChatDomain)){
            MqttManager.setVipChatDomain(vipChatDomain);
        }else{
            MqttManager.setVipChatDomain("");
        }
        TopicBuilder.setTopicPrefix(topic);
        MqttManager.setShowUrl(showUrl);
        MqttManager.setForumUrl(forumUrl);
        MqttManager.setForumBestUrl(forumBestUrl);
        MqttManager.setMqttHost(chatServer);
        MqttManager.setMqttPort(Integer.parseInt(svrPort));
        MqttManager.setReward(reward);
        MqttManager.setUploadUrl(uploadUrl);
        MqttManager.setFaqUrl(faqListUrl);
        MqttManager.setFaq1Url(faqListUrl1);
        MqttManager.setFaq2Url(faqListUrl2);
        MqttManager.setPointUrl(pointUrl);
    }

    /**
     * Example: initPeriod 300 schedules the first GameInitTask after 300000 ms and repeats every
     * 300000 ms. Nothing is scheduled with a null timer.
     */
    private void scheduleInitPeriod()
    {
        // initPeriod is given in seconds
        if ((initPeriod !=0) && (timer != null)){
            GameInitTask initTask = new GameInitTask(context);
            timer.schedule(initTask, initPeriod * 1000L, initPeriod * 1000L);
        }
    }

    /**
     * The proxy request runs on its own thread, so run returns without waiting for it.
     */
    private void startFallbackTask() {
        ProxyInitRequestTask proxyRequestTask = new ProxyInitRequestTask(context);
        Thread proxyThread = new Thread(proxyRequestTask, "");

        proxyThread.start();
    }

    @Override
    public void run() {
        // Both flags are cleared before any network work, and nothing in this class sets them
        // back. scheduleInitPeriod runs even after a failed fetch, but initPeriod is then 0 unless
        // an earlier run of this instance set it.
        try {
            ChatMqttUtils.sessionValid = false;
            ElvaChat.isReady = false;

            fetchInit();
            scheduleInitPeriod();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


}
