package com.miraro.chatbot.net.mqtt;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.message.receive.LoginCommand;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.LogBuffer;
import com.miraro.chatbot.view.ActivityHolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MQTT chat client. It holds the one connection of the SDK, which MqttClient shares: requests
 * are published to {@code <topic>/<action>}, answers and pushes arrive on the subscribe topic and
 * go to the pending command of their action or to the push handlers of ChatMqttUtils.
 */
public class MqttManager {
    /**
     * connectState goes DISCONNECT to CONNECTING in connect, to CONNECTED only after the subscribe
     * succeeds, and back to DISCONNECT on a drop of the current connection or on reset.
     */
    private static final String DISCONNECT = "disconnect";
    private static final String CONNECTING = "connecting";
    private static final String CONNECTED = "connected";
    /** Pushes of the chat service: an agent's message, a message under a nickname, the end of a chat, a robot result. */
    public static final String PUSH_CHAT_MESSAGE = "push.chat.message";
    public static final String PUSH_USER_MESSAGE = "push.user.message";
    public static final String PUSH_STORE_REVIEW = "push.store.review";
    public static final String PUSH_ROBOT_RESULT = "push.robot.result";

    private static final MqttManager instance = new MqttManager();

    private static String apiDomain;
    private static String vipChatDomain;
    private static String showUrl;
    private static String forumUrl;
    private static String forumBestUrl;
    private static String mqttHost;
    private static int mqttPort;
    private static boolean reward;
    private static String uploadUrl;
    private static String faqUrl;
    private static String faq1Url;
    private static String faq2Url;
    private static String pointUrl;
    /**
     * Volatile because setReconnectAllowed writes it without the lock. connect reads it only when
     * it builds a connection, so a change applies from the next connection on.
     */
    private static volatile boolean reconnectAllowed = true;

    /** Set while a login waits for the chat service; a chat answer clears it. */
    public static boolean pendingLogin;
    public static int mqttTypeStatus;

    private CallbackConnection connection;
    private TopicBuilder topicBuilder;
    private volatile String connectState = DISCONNECT;
    /**
     * Guarded by this. Answers are matched per action in order: the oldest pending command of an
     * action takes the next message whose cmd equals that action.
     */
    private final Map<String, LinkedList<BaseCommand>> pendingRequests = new HashMap<>();
    /**
     * Guarded by this. Commands sent while not connected wait here and are published in order once
     * subscribed; only resetConnection empties it without sending.
     */
    private final List<BaseCommand> unsent = new ArrayList<>();

    public static MqttManager getInstance() {
        return instance;
    }

    /** Api domain. */
    public static void setApiDomain(String apiDomain) {
        MqttManager.apiDomain = apiDomain;
    }

    public static String getApiDomain() {
        return apiDomain;
    }

    /** VIP chat domain. */
    public static void setVipChatDomain(String vipChatDomain) {
        MqttManager.vipChatDomain = vipChatDomain;
    }

    /** FAQ page url (show url). */
    public static void setShowUrl(String showUrl) {
        MqttManager.showUrl = showUrl;
    }

    public static String getShowUrl() {
        return showUrl;
    }

    /** Forum url. */
    public static void setForumUrl(String forumUrl) {
        MqttManager.forumUrl = forumUrl;
    }

    /** Forum best-list url. */
    public static void setForumBestUrl(String forumBestUrl) {
        MqttManager.forumBestUrl = forumBestUrl;
    }

    public static void setMqttHost(String mqttHost) {
        MqttManager.mqttHost = mqttHost;
    }

    public static String getMqttHost() {
        return mqttHost;
    }

    public static void setMqttPort(int mqttPort) {
        MqttManager.mqttPort = mqttPort;
    }

    public static int getMqttPort() {
        return mqttPort;
    }

    /** Whether rewards are on. */
    public static void setReward(boolean reward) {
        MqttManager.reward = reward;
    }

    /** Upload url. */
    public static void setUploadUrl(String uploadUrl) {
        MqttManager.uploadUrl = uploadUrl;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    /** FAQ list url. */
    public static void setFaqUrl(String faqUrl) {
        MqttManager.faqUrl = faqUrl;
    }

    public static String getFaqUrl() {
        return faqUrl;
    }

    /** FAQ op list (faqs1) url. */
    public static void setFaq1Url(String faq1Url) {
        MqttManager.faq1Url = faq1Url;
    }

    public static String getFaq1Url() {
        return faq1Url;
    }

    /** FAQ form list (faqs2) url. */
    public static void setFaq2Url(String faq2Url) {
        MqttManager.faq2Url = faq2Url;
    }

    public static String getFaq2Url() {
        return faq2Url;
    }

    /** Points url. */
    public static void setPointUrl(String pointUrl) {
        MqttManager.pointUrl = pointUrl;
    }

    public static String getPointUrl() {
        return pointUrl;
    }

    /** Whether a connection made from now on reconnects by itself when it drops. */
    public static void setReconnectAllowed(boolean allowed) {
        reconnectAllowed = allowed;
    }

    /** True once ChatSession.init has given a host activity and an app id. */
    public boolean isInitialized() {
        return ActivityHolder.getActivity() != null
                && !ChatUtils.isBlank(ChatSession.getInstance().getHostConfig().getAppId());
    }

    /** "disconnect", "connecting" or "connected". */
    public String getConnectState() {
        return connectState;
    }

    /** Logs in to the chat service, connecting first when needed. */
    public void startSession(boolean reconnect) {
        // A JSONException here is only printed, and the login below still runs.
        try {
            ChatMqttUtils.loginToServer(false, reconnect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = ChatMqttUtils.buildLoginParams(reconnect);
        // No params means no login: nothing is queued and pendingLogin stays as it was.
        if (params == null) {
            return;
        }
        pendingLogin = true;
        LoginCommand login = new LoginCommand(params);
        // Registered before sending, so an answer that arrives quickly finds its command instead
        // of being taken for a push.
        addPendingRequest(login);
        sendRequest(login);
    }

    /** Publishes the command's params to {@code <topic>/<action>}; while not connected it is sent once the connection is up. */
    public synchronized void sendRequest(BaseCommand command) {
        // While CONNECTING, connect returns at once and the command waits in unsent. While
        // DISCONNECT, this starts a connection.
        if (CONNECTED.equals(connectState)) {
            publish(connection, command);
        } else {
            unsent.add(command);
            connect();
        }
    }

    /** Keeps the command until the answer to its action arrives. */
    public synchronized void addPendingRequest(BaseCommand command) {
        LinkedList<BaseCommand> queue = pendingRequests.get(command.getAction());
        if (queue == null) {
            queue = new LinkedList<>();
            pendingRequests.put(command.getAction(), queue);
        }
        queue.add(command);
    }

    /** Reconnects and logs in again when the connection is down. */
    public void reconnectIfNeeded(boolean reconnect) {
        if (DISCONNECT.equals(connectState)) {
            startSession(reconnect);
        }
    }

    /** Drops the connection, lets it reconnect by itself again, connects anew and logs in. */
    public void forceReconnect(boolean reconnect) {
        // The reset empties pending and unsent, so nothing waiting for the old connection takes an
        // answer on the new one. The flag is set after the reset so that connect builds the new
        // connection with unlimited reconnects.
        resetConnection();
        reconnectAllowed = true;
        startSession(reconnect);
    }

    /** Drops the connection and forgets every request not yet answered. */
    public void resetConnection() {
        final CallbackConnection old;
        // State is cleared under the lock. The old connection is closed outside it, on that
        // connection's own dispatch queue.
        synchronized (this) {
            old = connection;
            connection = null;
            connectState = DISCONNECT;
            pendingRequests.clear();
            unsent.clear();
        }
        close(old);
    }

    private static void close(final CallbackConnection old) {
        if (old != null) {
            // Like every other call on a connection in this class, disconnect runs on the
            // connection's dispatch queue.
            old.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    old.disconnect(new Ignored<Void>());
                }
            });
        }
    }

    public void disconnect() {
        resetConnection();
    }

    public void disconnectMqtt() {
        resetConnection();
    }

    private synchronized void connect() {
        // CONNECTING or CONNECTED: nothing to start, and queued commands go out in subscribed.
        if (!DISCONNECT.equals(connectState)) {
            return;
        }
        // The account id is the user id of the topics and connect options; the device id stands in
        // when the account id is blank.
        String userId = ChatSession.getInstance().getSettings().getAccountId();
        if (ChatUtils.isBlank(userId)) {
            userId = ChatSession.getInstance().getDeviceIds().getDeviceId();
        }
        String appId = ChatSession.getInstance().getHostConfig().getAppId();
        try {
            topicBuilder = new TopicBuilder(userId, appId);
            MQTT options = ChatMqttUtils.createConnectOptions(topicBuilder, appId, userId);
            // 3.1.1: the client id android_<appId>_<userId> is longer than the 23 characters 3.1 allows
            options.setVersion("3.1.1");
            // One connect attempt only. Its failure reaches dropped through the connect callback.
            options.setConnectAttemptsMax(1);
            // -1 is unlimited reconnects and 0 is none.
            options.setReconnectAttemptsMax(reconnectAllowed ? -1 : 0);
            final CallbackConnection conn = options.callbackConnection();
            final String subscribeTopic = topicBuilder.getSubscribeTopic();
            // one connection at a time: the old one may still be reconnecting by itself
            close(connection);
            connection = conn;
            connectState = CONNECTING;
            conn.listener(new Listener() {
                @Override
                public void onConnected() {
                    // The subscribe runs on every connect and reconnect. CONNECTED is set only
                    // once it succeeds, so nothing is published before answers can arrive.
                    conn.subscribe(new Topic[] {new Topic(subscribeTopic, QoS.AT_LEAST_ONCE)}, new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] qos) {
                            subscribed(conn);
                        }

                        @Override
                        public void onFailure(Throwable failure) {
                            dropped(conn, failure);
                        }
                    });
                }

                @Override
                public void onDisconnected() {
                    dropped(conn, null);
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                    // Acked before handling, so an exception in a handler does not hold back the
                    // ack.
                    ack.run();
                    received(ChatMqttUtils.handlePublish(topic, body));
                }

                @Override
                public void onFailure(Throwable failure) {
                    dropped(conn, failure);
                }
            });
            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    conn.connect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                        }

                        @Override
                        public void onFailure(Throwable failure) {
                            dropped(conn, failure);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Commands already in unsent stay queued, and the next sendRequest tries to connect
            // again.
            connectState = DISCONNECT;
        }
    }

    private synchronized void subscribed(CallbackConnection conn) {
        // Callbacks from a connection that was replaced or reset are ignored.
        if (conn != connection) {
            return;
        }
        connectState = CONNECTED;
        for (BaseCommand command : unsent) {
            publish(conn, command);
        }
        unsent.clear();
    }

    /** A connection that was up logs in again (on a new connection) through reconnectServer. */
    private void dropped(CallbackConnection conn, Throwable failure) {
        LogBuffer.getInstance().println("Elva Mqtt connection lost: " + failure);
        boolean lost;
        synchronized (this) {
            // Only a drop of the current connection after it reached CONNECTED logs in again. A
            // failure while still connecting, or one from a replaced connection, only resets the
            // state or does nothing.
            lost = conn == connection && CONNECTED.equals(connectState);
            if (conn == connection) {
                connectState = DISCONNECT;
            }
        }
        if (lost) {
            // Called outside the lock.
            ChatMqttUtils.reconnectServer();
        }
    }

    private void publish(final CallbackConnection conn, BaseCommand command) {
        Map<String, Object> params = command.getParams();
        // Uses the TopicBuilder of the latest connect. For example, topic "t" and action "chat"
        // give "t/chat".
        final String topic = topicBuilder.getTopic() + "/" + command.getAction();
        // The payload is built on the caller's thread; only the publish runs on the dispatch
        // queue.
        final byte[] payload = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
        conn.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                conn.publish(topic, payload, QoS.AT_LEAST_ONCE, false, new Ignored<Void>());
            }
        });
    }

    /** Hands an answer to the pending command of its action, or a push to its handler. */
    private void received(Map<String, Object> message) {
        if (message == null) {
            return;
        }
        String cmd = (String) message.get("cmd");
        JsonWrapper params = (JsonWrapper) message.get("params");
        BaseCommand command;
        synchronized (this) {
            LinkedList<BaseCommand> queue = pendingRequests.get(cmd);
            // An answer removes its command. A pending command with no answer stays until
            // resetConnection. A pending command of the same cmd is served before any push
            // handler.
            command = queue == null ? null : queue.poll();
        }
        // Handler exceptions are printed, so one bad message does not stop the listener.
        try {
            if (command != null) {
                command.handleResponse(params);
            } else if (PUSH_CHAT_MESSAGE.equals(cmd)) {
                ChatMqttUtils.handleChatMessage(ActivityHolder.getChatActivity(), ActivityHolder.getListener(), params);
            } else if (PUSH_USER_MESSAGE.equals(cmd)) {
                ChatMqttUtils.handleUserMessage(ActivityHolder.getChatActivity(), ActivityHolder.getListener(), params);
            } else if (PUSH_STORE_REVIEW.equals(cmd)) {
                ChatMqttUtils.handleStoreReview(ActivityHolder.getChatActivity(), ActivityHolder.getListener(), params);
            } else if (PUSH_ROBOT_RESULT.equals(cmd)) {
                ChatMqttUtils.handleRobotResult(params.getString("msg"));
            } else {
                LogBuffer.getInstance().println("Elva Mqtt no pending request for " + cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback for fire-and-forget calls: success is ignored and failure is only logged.
     */
    private static class Ignored<T> implements Callback<T> {
        @Override
        public void onSuccess(T value) {
        }

        @Override
        public void onFailure(Throwable failure) {
            LogBuffer.getInstance().println("Elva Mqtt request failed: " + failure);
        }
    }
}
