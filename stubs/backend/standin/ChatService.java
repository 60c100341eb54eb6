package standin;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat backend, test side only: an embedded moquette broker on 127.0.0.1:1883
 * (plain, password = md5 of the user name) and the chat responder. The responder sees every
 * request (as a subscription to {@code #} would), {@code <topicPrefix>/<appId>/<userId>/<cmd>},
 * and answers on {@code elva/<topicPrefix>/<appId>/<userId>/<cmd>}: login with the user's history,
 * the server robot from stubs/backend/data/faq.json, private chat relayed to an agent side,
 * ratings, likes, read receipts, logout and points (stubs/backend/data/points.json). Tests read
 * back what it received and act as the agent: pushes, an errorCode answer, a dropped connection.
 */
public final class ChatService {
    public static final int PORT = 1883;
    public static final String PUSH_CHAT_MESSAGE = "push.chat.message";
    public static final String PUSH_USER_MESSAGE = "push.user.message";
    public static final String PUSH_STORE_REVIEW = "push.store.review";
    private static final String DATA = "stubs/backend/data/";
    private static final String WILDCARD = "Sorry, I have no answer to that. Write to our service to reach an agent.";

    private static Server broker;
    private static JSONArray faqs;
    private static JSONObject points;
    private static final Map<String, User> users = new HashMap<>();
    private static final Set<String> offline = new HashSet<>();

    /** What the service keeps of one user: requests, history, agent inbox, points. */
    private static final class User {
        String base;
        String errorCode;
        int balance;
        int connections;
        final List<String> cmds = new ArrayList<>();
        final List<JSONObject> requests = new ArrayList<>();
        final JSONArray robotHistory = new JSONArray();
        final JSONArray privateHistory = new JSONArray();
        final List<JSONObject> agentInbox = new ArrayList<>();
    }

    private ChatService() {
    }

    /** Starts the broker and the responder once per JVM (class loader). */
    public static synchronized void start() {
        if (broker != null) {
            return;
        }
        try {
            faqs = new JSONObject(read("faq.json")).getJSONArray("faqlist");
            points = new JSONObject(read("points.json"));
            Properties props = new Properties();
            props.setProperty("host", "127.0.0.1");
            props.setProperty("port", Integer.toString(PORT));
            props.setProperty("websocket_port", "disabled");
            props.setProperty("allow_anonymous", "false");
            props.setProperty("persistence_enabled", "false");
            props.setProperty("telemetry_enabled", "false");
            props.setProperty("data_path", Files.createTempDirectory("standin-mqtt").toString());
            Server server = new Server();
            List<InterceptHandler> handlers = Collections.<InterceptHandler>singletonList(new Responder());
            server.startServer(new MemoryConfig(props), handlers, null,
                    (clientId, userName, password) -> password != null && md5(userName).equals(new String(password, StandardCharsets.UTF_8))
                            && !offline(clientId),
                    null);
            broker = server;
        } catch (Exception e) {
            throw new IllegalStateException("chat stand-in did not start", e);
        }
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DATA + name).toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User();
            user.balance = points.optInt("balance");
            users.put(userId, user);
        }
        return user;
    }

    private static final class Responder extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "standin-chat";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onConnect(InterceptConnectMessage message) {
            String clientId = message.getClientID();
            synchronized (ChatService.class) {
                user(clientId.substring(clientId.lastIndexOf('_') + 1)).connections++;
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            String topic = message.getTopicName();
            String[] levels = topic.split("/");
            if (topic.startsWith("elva/") || levels.length < 4) {
                return;
            }
            String body = message.getPayload().toString(StandardCharsets.UTF_8);
            try {
                received(levels[levels.length - 2], topic.substring(0, topic.lastIndexOf('/')),
                        levels[levels.length - 1], new JSONObject(body.isEmpty() ? "{}" : body));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void received(String userId, String base, String cmd, JSONObject params) throws JSONException {
        JSONObject answer;
        synchronized (ChatService.class) {
            User user = user(userId);
            user.base = base;
            user.cmds.add(cmd);
            user.requests.add(params);
            answer = answer(user, cmd, params);
            if (user.errorCode != null) {
                answer = new JSONObject().put("errorCode", user.errorCode);
                user.errorCode = null;
            }
            ChatService.class.notifyAll();
        }
        if (answer != null) {
            publish(base, cmd, answer);
        }
    }

    private static JSONObject answer(User user, String cmd, JSONObject params) throws JSONException {
        long now = System.currentTimeMillis();
        switch (cmd) {
            case "login":
                // type 2 is a reconnect: re_type 2, whose private chat the client shows from its last read on
                JSONObject chatPrivate = new JSONObject().put("msgs", new JSONArray(user.privateHistory.toString()));
                return new JSONObject().put("re_type", params.optInt("type") == 2 ? 2 : 1)
                        .put("msgs", new JSONArray(user.robotHistory.toString())).put("chat_private", chatPrivate);
            case "alice.message.chat": {
                JSONObject reply = robot(params.optString("msg"));
                reply.put("timeMillis", now);
                user.robotHistory.put(new JSONObject(reply.toString()));
                return reply;
            }
            case "chat.private": {
                JSONObject relayed = new JSONObject().put("msg", params.optString("msg")).put("time", now);
                user.privateHistory.put(new JSONObject(relayed.toString()));
                if (params.has("logs")) {
                    relayed.put("logs", params.get("logs"));
                }
                user.agentInbox.add(relayed);
                return new JSONObject().put("time", now);
            }
            case "alice.chat.evaluate":
                return new JSONObject().put("fb", "Thank you for rating our service.")
                        .put("rateStore", params.optInt("star_index") >= 4 ? "yes" : "no");
            case "alice.faq.like":
                return new JSONObject().put("timeMillis", params.optLong("timeMillis"))
                        .put("isLike", params.optString("isLike")).put("feedback", "Thanks for your feedback.");
            case "points.read.balance": {
                JSONArray options = points.getJSONArray("reward_options");
                return new JSONObject().put("balance", Integer.toString(user.balance)).put("reward_options", options.toString());
            }
            case "points.send.reward": {
                int reward = (int) Double.parseDouble(params.optString("reward_points", "0"));
                if (reward > user.balance) {
                    return new JSONObject().put("status_code", 400);
                }
                user.balance -= reward;
                return new JSONObject().put("status_code", 200).put("balance", Integer.toString(user.balance));
            }
            case "alice.chat.read":
            case "logout":
                return new JSONObject();
            default:
                return null;
        }
    }

    /** The FAQ whose title shares most words (two at least) with the question, else the wildcard. */
    private static JSONObject robot(String question) throws JSONException {
        List<String> words = words(question);
        JSONObject best = null;
        JSONObject bestSection = null;
        int bestScore = 1;
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject section = faqs.getJSONObject(i);
            JSONArray list = section.getJSONArray("faqs");
            for (int j = 0; j < list.length(); j++) {
                JSONObject faq = list.getJSONObject(j);
                List<String> title = words(faq.optString("question"));
                title.retainAll(words);
                if (faq.optInt("isValid") == 1 && title.size() > bestScore) {
                    best = faq;
                    bestSection = section;
                    bestScore = title.size();
                }
            }
        }
        JSONObject reply = new JSONObject().put("question", question);
        if (best == null) {
            return reply.put("msg", WILDCARD).put("alicekm", new JSONObject().put("type", "wildcard").put("id", "0"));
        }
        String id = best.optString("kmContentId");
        reply.put("msg", best.optString("content"))
                .put("alicekm", new JSONObject().put("type", "faq").put("id", id))
                .put("url2", new JSONObject().put("title", best.optString("question")).put("content", "").put("type", "1").put("id", id))
                .put("tags", new JSONArray().put(new JSONObject().put("name", bestSection.optString("sectionName")).put("id", bestSection.optInt("sectionId"))));
        // the other questions of the section are offered as follow-up actions
        JSONArray actions = new JSONArray();
        JSONArray list = bestSection.getJSONArray("faqs");
        for (int j = 0; j < list.length(); j++) {
            JSONObject faq = list.getJSONObject(j);
            if (faq != best && faq.optInt("isValid") == 1) {
                actions.put(new JSONObject().put("action", faq.optString("question")).put("reply", faq.optString("question")));
            }
        }
        return reply.put("actions", actions);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 2) {
                words.add(word);
            }
        }
        return words;
    }

    /** QoS 0: moquette 0.17 can release an in-flight QoS 1 message twice when its client drops, which stops a session loop. */
    private static void publish(String base, String cmd, JSONObject params) {
        byte[] payload = params.toString().getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName("elva/" + base + "/" + cmd)
                .qos(MqttQoS.AT_MOST_ONCE).retained(false).payload(Unpooled.wrappedBuffer(payload)).build(), "standin");
    }

    // ---- the test side: what was received, the agent, pushes and faults ----

    /** The n-th (1-based) request {@code cmd} of the user, waiting up to 10 s for it; null if it never came. */
    public static JSONObject await(String userId, String cmd, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (ChatService.class) {
            while (true) {
                User user = user(userId);
                int seen = 0;
                for (int i = 0; i < user.cmds.size(); i++) {
                    if (user.cmds.get(i).equals(cmd) && ++seen == n) {
                        return user.requests.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                ChatService.class.wait(left);
            }
        }
    }

    /** How many requests {@code cmd} the user sent. */
    public static synchronized int count(String userId, String cmd) {
        return Collections.frequency(user(userId).cmds, cmd);
    }

    /** How many connections of the user the broker accepted. */
    public static synchronized int connections(String userId) {
        return user(userId).connections;
    }

    /** The private messages relayed to the agent side: msg, time and, when sent, logs. */
    public static synchronized List<JSONObject> agentInbox(String userId) {
        return new ArrayList<>(user(userId).agentInbox);
    }

    /** An earlier robot chat of the user, returned by the next login. */
    public static synchronized void addHistory(String userId, String question, String answer, long timeMillis) throws JSONException {
        user(userId).robotHistory.put(new JSONObject().put("question", question).put("msg", answer).put("timeMillis", timeMillis));
    }

    /**
     * An agent answers the user: kept in the private chat (shown by the next login) and, once the
     * user has been online, pushed as push.chat.message.
     */
    public static void agentReply(String userId, String text, long time) throws JSONException {
        boolean online;
        synchronized (ChatService.class) {
            user(userId).privateHistory.put(new JSONObject().put("msg", text).put("time", time).put("nickname", "Agent"));
            online = user(userId).base != null;
        }
        if (online) {
            push(userId, PUSH_CHAT_MESSAGE, new JSONObject().put("msg", text).put("time", time));
        }
    }

    /** Pushes {@code cmd} with these params to the user, on the topic of its requests. */
    public static void push(String userId, String cmd, JSONObject params) {
        String base;
        synchronized (ChatService.class) {
            base = user(userId).base;
        }
        if (base == null) {
            throw new IllegalStateException("no request from " + userId + " yet");
        }
        publish(base, cmd, params);
    }

    /** The next answer to the user is {"errorCode": code}. */
    public static synchronized void failNext(String userId, String code) {
        user(userId).errorCode = code;
    }

    /** The user's points balance. */
    public static synchronized int balance(String userId) {
        return user(userId).balance;
    }

    /**
     * Drops the user's connection (client id android_appId_userId) as a network fault would; the
     * user cannot connect again until {@link #reopen}.
     */
    public static boolean drop(String userId) {
        synchronized (offline) {
            offline.add(userId);
        }
        for (ClientDescriptor client : broker.listConnectedClients()) {
            if (client.getClientID().endsWith("_" + userId)) {
                return broker.disconnectClient(client.getClientID());
            }
        }
        return false;
    }

    /** The network of a dropped user is back. */
    public static void reopen(String userId) {
        synchronized (offline) {
            offline.remove(userId);
        }
    }

    private static boolean offline(String clientId) {
        synchronized (offline) {
            for (String userId : offline) {
                if (clientId.endsWith("_" + userId)) {
                    return true;
                }
            }
            return false;
        }
    }
}
