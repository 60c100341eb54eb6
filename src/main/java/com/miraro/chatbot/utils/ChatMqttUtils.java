/*
 * Static helpers that sit between the MQTT transport and the chat UI. Incoming publishes are split
 * into a command name and JSON parameters. Chat, user and robot messages are copied into whichever
 * of the chat activity and chat listener exist. Connection options, login parameters and
 * reconnects are also prepared here. Shared state is static: the auto-reconnect flag written by
 * loginToServer and the pending-messages JSON read by buildLoginMessage. The transport is chosen
 * by ABKCPMqttHelper.connectionType (0 or -1 picks MqttClient, any other value MqttManager),
 * except in autoReconnectServer, which always uses MqttManager.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.message.receive.LoginCommand;
import com.miraro.chatbot.message.receive.MessageReceiver;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.net.mqtt.TopicBuilder;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.MQTT;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMqttUtils {

    /**
     * Written only through setAutoReconnect; loginToServer turns it on after a login or reconnect
     * and off when a first connect has nothing to send.
     */
    private static boolean autoReconnect;
    /**
     * JSON array text of messages to send with the next login; while blank, buildLoginMessage
     * returns an empty string.
     */
    private static String pendingMsgs = "";
    public static boolean sessionValid;
    public static String cachedInfo = "";

    /**
     * Returns a map with "cmd" set to the last topic level, e.g. topic "app/42/chat" gives "chat",
     * plus "params" wrapping the payload JSON when the payload is not blank. A blank payload
     * yields a map with only "cmd". Invalid JSON or any errorCode key returns null, so callers
     * must handle null.
     */
    public static Map<String, Object> handlePublish(UTF8Buffer topic, Buffer payload) {

        Map<String, Object> map = null;
        // A topic with no slash gives one level, so cmd is then the whole topic.
        String[] topicLevels = topic.toString().split("/");
        String cmd = topicLevels[topicLevels.length - 1];
        // the server's JSON is UTF-8, as the client publishes it
        String msg = new String(payload.toByteArray(), StandardCharsets.UTF_8);
        map = new HashMap<String, Object>();
        map.put("cmd", cmd);
        if (msg.trim().length() > 0) {
            JsonWrapper params;
            try {
                params = new JsonWrapper(new JSONObject(msg));
                if (params.hasKey("errorCode")) {
                    String errorCode = params.getString("errorCode");
                    LogBuffer.getInstance().println("Elva Mqtt onPublish Listener has errorCode " + errorCode);
                    // For this code, reconnection is disallowed before the MqttManager connection
                    // is reset, and autoReconnectServer then forces a new attempt; every other
                    // code is only logged.
                    if (errorCode.equals("EE0000EE")) {
                        MqttManager.setReconnectAllowed(false);
                        MqttManager.getInstance().resetConnection();
                        ChatMqttUtils.autoReconnectServer();
                    }
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            map.put("params", params);
        }

        return map;
    }

    /**
     * Acts only when "msg" is present. For each receiver that exists, a hidden chat counts one
     * unread and gets show type 3. The text and its "time" are then parsed into one map per part,
     * and each map is both inserted and appended. A non-numeric time makes Long.parseLong throw.
     */
    public static void handleChatMessage(ChatMainActivity chatActivity, ChatListener chatFragment, JsonWrapper resp) {
        if (resp.hasKey("msg")) {
            MessageTypeResolver.eightType = "8";

            if (chatActivity != null) {
                if (!chatActivity.isChatShown()) {
                    ChatSession.getInstance().addUnreadCount(1);
                    chatActivity.setShowType(3);
                }
                List<Map<String, String>> temps = MessageReceiver.parseMessageWithImages(resp.getString("msg"), Long.parseLong(resp.getString("time")));
                for (Map<String, String> temp : temps) {
                    // The same map is mutated after insertMessage and then passed to addMessage,
                    // so a receiver that keeps the reference sees the added keys.
                    chatActivity.insertMessage(1, temp);

                    temp.put("question", temp.get("msg"));
                    temp.put("timeStamp", temp.get("timeStamp"));
                    temp.put("pushFormChat", "1");

                    chatActivity.addMessage(temp);
                }
            }

            // The listener parses the message separately and gets its own maps; with both
            // receivers hidden, the unread count rises by two.
            if (chatFragment != null) {
                if (!chatFragment.isShown()) {
                    ChatSession.getInstance().addUnreadCount(1);
                    chatFragment.setShowType(3);
                }
                List<Map<String, String>> temps = MessageReceiver.parseMessageWithImages(resp.getString("msg"), Long.parseLong(resp.getString("time")));
                for (Map<String, String> temp : temps) {
                    chatFragment.insertMessage(1, temp);

                    temp.put("question", temp.get("msg"));
                    temp.put("timeStamp", temp.get("timeStamp"));
                    temp.put("pushFormChat", "1");

                    chatFragment.addMessage(temp);
                }
            }
        }
    }

    /**
     * A storeReview of "yes" sets FAQ readiness on, any other value sets it off, and a missing key
     * leaves it unchanged. The unread count and the refresh run either way.
     */
    public static void handleStoreReview(ChatMainActivity chatActivity, ChatListener chatFragment, JsonWrapper resp) {
        if (resp.hasKey("storeReview")) {
            System.out.println("Elva PushOverflagChat storeReview:" + resp.getString("storeReview"));
            if (resp.getString("storeReview").equals("yes")) {
                ChatSession.getInstance().setFaqReady(true);
            } else {
                ChatSession.getInstance().setFaqReady(false);
            }
        }

        if (chatActivity != null) {
            if (!chatActivity.isChatShown()) {
                ChatSession.getInstance().addUnreadCount(1);
                chatActivity.setShowType(3);
            }

            chatActivity.refreshView();
        }

        if (chatFragment != null) {
            if (!chatFragment.isShown()) {
                ChatSession.getInstance().addUnreadCount(1);
                chatFragment.setShowType(3);
            }

            chatFragment.refreshView();
        }
    }

    /**
     * robot result carried in an url-encoded message
     */
    public static void handleRobotResult(String msg) {
        // Receivers are looked up from ActivityHolder. The message is URL-decoded and used only if
        // it contains both "robotresult" and "source=aihelp". Every part is appended with the
        // current time. Any exception is printed and swallowed, so nothing is added.
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener chatFragment = ActivityHolder.getListener();
        String decoded = "";
        try {
            if (!ChatUtils.isBlank(msg)) {
                decoded = URLDecoder.decode(msg, "UTF-8");
                if (decoded.contains("robotresult") && decoded.contains("source=aihelp")) {
                    // "robotresult" is 11 characters, so +12 also skips the separator: in
                    // "x&robotresult=hi&source=aihelp" the parsed text is "hi&source=aihelp", the
                    // rest of the query included.
                    String robotresultStr = decoded.substring(decoded.indexOf("robotresult") + 12, decoded.length());
                    List<Map<String, String>> temps = MessageReceiver.parseMessageWithImages(robotresultStr, System.currentTimeMillis());
                    for (Map<String, String> temp : temps) {
                        temp.put("question", temp.get("msg"));
                        temp.put("timeStamp", temp.get("timeStamp"));
                        temp.put("pushFormChat", "1");
                        MessageTypeResolver.eightType = "8";
                        if (chatActivity != null) {
                            chatActivity.addMessage(temp);
                        }

                        if (chatFragment != null) {
                            chatFragment.addMessage(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * user chat message
     */
    public static void handleUserMessage(ChatMainActivity chatActivity, ChatListener chatFragment, JsonWrapper resp) {
        // Requires "msg". Each receiver gets a new map holding msg, imgFlag "1" when msg is an
        // image URL, and nickname if one was sent. A shown chat saves "time" as the GM chat
        // timestamp. A hidden chat skips that save and instead counts one unread and gets show
        // type 3.
        if (resp.hasKey("msg")) {

            if (chatActivity != null) {
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("msg", resp.getString("msg"));
                if (MessageReceiver.isImageUrl(userMap.get("msg"))) {
                    userMap.put("imgFlag", "1");
                }
                if (resp.hasKey("nickname")) {
                    userMap.put("nickname", resp.getString("nickname"));
                }
                if (chatActivity.isChatShown()) {
                    if (resp.hasKey("time")) {

                        // getLong can give null here, which is checked before the value is stored
                        // as text.
                        Long timestamp = resp.getLong("time");
                        if (timestamp != null) {
                            ChatSettings.getInstance().saveGmChatTimestamp(timestamp.toString());
                        }
                    }
                } else {
                    ChatSession.getInstance().addUnreadCount(1);
                    chatActivity.setShowType(3);
                }
                chatActivity.addUserMessage(userMap);
            }

            if (chatFragment != null) {
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("msg", resp.getString("msg"));
                if (MessageReceiver.isImageUrl(userMap.get("msg"))) {
                    userMap.put("imgFlag", "1");
                }
                if (resp.hasKey("nickname")) {
                    userMap.put("nickname", resp.getString("nickname"));
                }
                if (chatFragment.isShown()) {
                    if (resp.hasKey("time")) {

                        Long timestamp = resp.getLong("time");
                        if (timestamp != null) {
                            ChatSettings.getInstance().saveGmChatTimestamp(timestamp.toString());
                        }
                    }
                } else {
                    ChatSession.getInstance().addUnreadCount(1);
                    chatFragment.setShowType(3);
                }
                chatFragment.addUserMessage(userMap);
            }
        }
    }

    public static void setAutoReconnect(boolean autoReconnect) {
        ChatMqttUtils.autoReconnect = autoReconnect;
    }

    public static boolean getAutoReconnect() {
        return ChatMqttUtils.autoReconnect;
    }

    private static String getPendingMsgs() {
        return pendingMsgs;
    }

    public static void setPendingMsgs(String pendingMsgs) {
        ChatMqttUtils.pendingMsgs = pendingMsgs;
    }

    /**
     * Returns "" when nothing is pending; otherwise a JSON object with re_type 1, the pending
     * array under msgs and chat_private "{}". If the pending text is not a JSON array, the parse
     * fails before any put and the result is "{}", which is still non-blank.
     */
    private static String buildLoginMessage() {
        JSONObject loginJson = new JSONObject();
        String msg = "";
        if (!ChatUtils.isBlank(getPendingMsgs())) {
            JSONArray pendingJson;
            try {
                pendingJson = new JSONArray(getPendingMsgs());
                loginJson.put("re_type", 1);
                loginJson.put("msgs", pendingJson);
                loginJson.put("chat_private", "{}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg = loginJson.toString();
            LogBuffer.getInstance().println(ABKCPMqttHelper.connectionType + "_Elva MQTT.makeLoginMessage() json=" + msg);
        }
        return msg;
    }

    /**
     * Does nothing if already logged in or if active is true. On a first connect with a non-blank
     * login message, the message goes to handleResponse of a LoginCommand built with type 1 and
     * auto-reconnect turns on. A reconnect only turns it on; a first connect with nothing pending
     * turns it off. The JSONException comes from reparsing the built message.
     */
    public static void loginToServer(boolean active, boolean isReconnect) throws JSONException {
        if (!ChatSession.getInstance().getSettings().isLoggedIn() && !active) {
            Map<String, Object> loginParams = null;
            String loginJson = ChatMqttUtils.buildLoginMessage();

            if (!ChatUtils.isBlank(loginJson) && !isReconnect) {
                loginParams = new HashMap<String, Object>();
                loginParams.put("type", 1);
                LoginCommand loginCmd = new LoginCommand(loginParams);
                loginCmd.handleResponse(new JsonWrapper(new JSONObject(loginJson)));
                ChatMqttUtils.setAutoReconnect(true);
            } else if (isReconnect) {
                ChatMqttUtils.setAutoReconnect(true);
            } else {
                ChatMqttUtils.setAutoReconnect(false);
            }
        }
    }

    public static MQTT createConnectOptions(TopicBuilder topicBuilder, String appId, String userId)
            throws URISyntaxException, KeyManagementException, NoSuchAlgorithmException {

        MQTT connectOptions = new MQTT();

        connectOptions.setWillTopic(topicBuilder.getTopic() + "/logout");
        // The broker publishes the will if the client drops without a clean disconnect.
        connectOptions.setWillMessage("{'type':3}");
        boolean defaultClient = ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1;
        String host = defaultClient ? MqttClient.getKcpServer() : MqttManager.getMqttHost();
        if (ChatUtils.isBlank(host)) {
            host = "203.0.113.10";
        }

        int port = defaultClient ? MqttClient.getSvrPort() : MqttManager.getMqttPort();
        if (port == 0) {
            port = 1883;
        }

        if (port == 1883) {
            connectOptions.setHost(host, port);
            LogBuffer.error("Elva", "mqtt.mIp:" + host + "  mqtt.Host:" + port);
        } else {
            SSLContext sslContext;
            // default trust managers verify the server certificate chain
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            connectOptions.setSslContext(sslContext);
            connectOptions.setHost("ssl://" + host + ":" + port);
            LogBuffer.error("Elva", "mqtt.mIp:" + host + "  mqtt.Host:" + port);
        }
        LogBuffer.getInstance().println("Elva connect to host: " + connectOptions.getHost());
        connectOptions.setUserName(appId);
        // The secret is the MD5 hex of the app id, so it is derivable from the username.
        connectOptions.setPassword(ChatUtils.md5Hex(appId));
        connectOptions.setClientId("android_" + appId + "_" + userId);
        // Both timing options are 5 seconds: the keep-alive in seconds, the reconnect delay in milliseconds.
        connectOptions.setKeepAlive((short) 5);
        connectOptions.setReconnectDelay(5000L);

        return connectOptions;
    }

    /**
     * Returns null when no activity is held, or when neither device-info builder gives non-blank
     * JSON. The user id is the account id, or the device id when that is null or empty.
     * securityCode is the MD5 hex of the millisecond time string followed by the app key, and
     * cmdBaseTime carries that same string. type true maps to 2, false to 1.
     */
    public static Map<String, Object> buildLoginParams(boolean type) {
        Map<String, Object> params = null;
        String userId = null;
        Activity activity = ActivityHolder.getActivity();
        if (activity != null) {
            userId = ChatSession.getInstance().getSettings().getAccountId();
            if (userId == null || userId.equals("")) {
                // fall back to the device id
                userId = ChatSession.getInstance().getDeviceIds().getDeviceId();
            }
            params = new HashMap<String, Object>();

            // useDeviceId is added only while the session reports connected.
            if (ChatSession.getInstance().connected) {
                params.put("useDeviceId", ChatSession.getInstance().getDeviceIds().getDeviceId());
            }
            String appKey = ChatSession.getInstance().getHostConfig().getAppKey();
            String appId = ChatSession.getInstance().getHostConfig().getAppId();
            params.put("gameId", appId);
            params.put("gameUid", userId);

            StringBuilder securityCode = new StringBuilder();
            Long currentTime = System.currentTimeMillis();
            String currentTimeStr = Long.toString(currentTime.longValue());
            securityCode.append(currentTimeStr).append(appKey);
            params.put("securityCode", ChatUtils.md5Hex(securityCode.toString()));
            params.put("userPlayerName", ChatSession.getInstance().getSettings().getUserName());
            params.put("cmdBaseTime", currentTimeStr);
            params.put("appId", appId);
            params.put("userDisplayName", ChatSession.getInstance().getSettings().getUserName());

            // The activity-based builder is tried first; the no-argument builder is the fallback.
            JSONObject deviceInfo = DeviceInfo.buildDeviceInfo(activity);
            if (deviceInfo != null && !ChatUtils.isBlank(deviceInfo.toString())) {
                params.put("gameInfo", deviceInfo);
            } else {
                deviceInfo = DeviceInfo.buildDeviceInfo();
                if (deviceInfo == null || ChatUtils.isBlank(deviceInfo.toString())) {
                    return null;
                }
                params.put("gameInfo", deviceInfo);
            }
            if (type) {
                params.put("type", 2);
            } else {
                params.put("type", 1);
            }
        }
        return params;
    }

    /**
     * With no network, shows the break_off_remind toast and returns false. Otherwise reads the
     * chosen transport's connect state. "disconnect", in any case, triggers the same reset and
     * forced reconnect as the server error code and also returns false. True only means the
     * network is up and the transport is not reported disconnected.
     */
    public static boolean checkConnection(Context context) {
        NetworkChecker checker = new NetworkChecker(context);
        if (!checker.isNetworkConnected()) {
            context = context.getApplicationContext();
            Toast.makeText(context, context.getString(ResourceHelper.getResourceId(context, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            String connectState;
            if (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) {
                connectState = MqttManager.getInstance().getConnectState();
            } else {
                connectState = MqttClient.getInstance().getConnectState();
            }
            if (connectState.equalsIgnoreCase("disconnect")) {
                MqttManager.setReconnectAllowed(false);
                MqttManager.getInstance().resetConnection();
                ChatMqttUtils.autoReconnectServer();
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the chat activity over the listener and does nothing when neither is held. Show type
     * 3 passes true to reconnectIfNeeded and any other type passes false, on the transport picked
     * by connection type.
     */
    public static void reconnectServer() {
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener chatFragment = ActivityHolder.getListener();

        if (chatActivity != null) {
            LogBuffer.error("Elva", "reconnecting chatActivity.getShowType():" + chatActivity.getShowType());
            boolean reconnect;
            if (chatActivity.getShowType() == 3) {
                reconnect = true;
            } else {
                reconnect = false;
            }
            if (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) {
                MqttManager.getInstance().reconnectIfNeeded(reconnect);
            } else {
                MqttClient.getInstance().reconnectIfNeeded(reconnect);
            }
        } else if (chatFragment != null) {
            LogBuffer.error("Elva", "reconnecting chatFragment.getShowType():" + chatFragment.getShowType());
            boolean reconnect;
            if (chatFragment.getShowType() == 3) {
                reconnect = true;
            } else {
                reconnect = false;
            }
            if (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) {
                MqttManager.getInstance().reconnectIfNeeded(reconnect);
            } else {
                MqttClient.getInstance().reconnectIfNeeded(reconnect);
            }
        }
    }

    /**
     * Same receiver choice and show-type rule as reconnectServer, but always calls forceReconnect
     * on MqttManager regardless of connection type.
     */
    public static void autoReconnectServer() {
        ChatMainActivity chatActivity = ActivityHolder.getChatActivity();
        ChatListener chatFragment = ActivityHolder.getListener();
        if (chatActivity != null) {
            LogBuffer.error("Elva", "autoReconnectServer chatActivity.getShowType():" + chatActivity.getShowType());
            boolean reconnect;
            if (chatActivity.getShowType() == 3) {
                reconnect = true;
            } else {
                reconnect = false;
            }
            MqttManager.getInstance().forceReconnect(reconnect);
        } else if (chatFragment != null) {
            LogBuffer.error("Elva", "autoReconnectServer chatFragment.getShowType():" + chatFragment.getShowType());
            boolean reconnect;
            if (chatFragment.getShowType() == 3) {
                reconnect = true;
            } else {
                reconnect = false;
            }
            MqttManager.getInstance().forceReconnect(reconnect);
        }
    }
}
