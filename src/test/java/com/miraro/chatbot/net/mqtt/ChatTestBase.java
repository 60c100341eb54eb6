/*
 * Shared base for chat tests under Robolectric. Before each test it starts ChatService, inits the
 * host as chatapp, gives the session an account id made of the test class and method names, and
 * resets static SDK state an earlier test may have left. Subclasses call login to connect as the
 * SDK does and waitFor to pump the main looper until a condition holds. Recorder, set as the chat
 * listener, keeps every callback as a map and wakes waiters, so tests can check what the SDK
 * reported.
 */
package com.miraro.chatbot.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.TestHost;
import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.network.ConnectionStateUpdater;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

import standin.ChatService;

/** A host set up against the chat stand-in, a recording listener, and waits on both. */
public abstract class ChatTestBase {
    /**
     * Gives the running method's name for the per-test user id.
     */
    @Rule
    public TestName name = new TestName();
    protected Activity host;
    protected String user;
    protected final Recorder listener = new Recorder();

    @Before
    public void setUpHost() {
        ChatService.start();
        host = TestHost.init("chatapp");
        // E.g. ChatJobsTest.logoutDisconnects; a distinct user per test keeps requests and counts
        // on the shared service apart.
        user = getClass().getSimpleName() + "." + name.getMethodName();
        ChatSession.getInstance().getSettings().setAccountId(user);
        ChatSession.getInstance().setChatListener(listener);
        // Unread count, busy flag, held chat activity, robot readiness and pending messages live
        // in static or singleton state that outlives a test, so each is reset here.
        ChatSession.getInstance().setUnreadCount(0);
        ChatSession.getInstance().busy = false;
        ActivityHolder.setChatActivity(null);
        ElvaChat.isReady = false;
        ChatMqttUtils.setPendingMsgs("");
        // Connection type 0 with the KCP server and port aims the client at the local service;
        // tests needing another type change it afterwards.
        ABKCPMqttHelper.connectionType = 0;
        MqttClient.setKcpServer("127.0.0.1");
        MqttClient.setSvrPort(ChatService.PORT);
        TopicBuilder.setTopicPrefix("test");
    }

    /** Logs in the way the SDK does (ConnectionStateUpdater) and waits until the client is connected. */
    protected void login() throws Exception {
        // ConnectionStateUpdater runs on its own thread, as in the SDK, while this thread waits
        // for the service's first login.
        new Thread(new ConnectionStateUpdater(0)).start();
        assertNotNull(ChatService.await(user, "login", 1));
        waitFor(() -> "connected".equals(MqttManager.getInstance().getConnectState()));
    }

    /** Runs the UI thread until the condition holds, for 10 s at most. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idled before each check so callbacks posted to the UI thread run and can make the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met right at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            // Waiting on the recorder's monitor lets a new event wake the loop early; otherwise it
            // rechecks after 20 ms.
            synchronized (listener) {
                listener.wait(20);
            }
        }
    }

    /** Records what the SDK hands to the caller's listener. */
    public static class Recorder extends ChatListener {
        public volatile boolean shown;
        public volatile int showType;
        /**
         * Guarded by the recorder's monitor, since add, all and await are all synchronized.
         */
        private final List<Map<String, String>> events = new ArrayList<>();

        synchronized void add(String event, Map<String, String> data) {
            // A copy keeps later changes to the SDK's map out of the record; the event name goes
            // under the key "event", overwriting any SDK value of that key.
            Map<String, String> copy = data == null ? new HashMap<String, String>() : new HashMap<>(data);
            copy.put("event", event);
            events.add(copy);
            // Wakes await callers and the waitFor loop.
            notifyAll();
        }

        /** The recorded events of this kind. */
        public synchronized List<Map<String, String>> all(String event) {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> data : events) {
                if (event.equals(data.get("event"))) {
                    found.add(data);
                }
            }
            return found;
        }

        /** The first event of this kind whose key has this value, waiting up to 10 s for it. */
        public synchronized Map<String, String> await(String event, String key, String value) throws InterruptedException {
            // The deadline is fixed on entry; each pass rescans every event of this kind, so one
            // recorded before the call also matches.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                for (Map<String, String> data : all(event)) {
                    if (value.equals(data.get(key))) {
                        return data;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("no " + event + " with " + key + "=" + value + " in " + events);
                }
                // wait releases the monitor so add can record from another thread; left is
                // positive here because fail threw otherwise.
                wait(left);
            }
        }

        /**
         * Arguments alternate key, value; an odd count throws on the last index.
         */
        private static Map<String, String> of(String... pairs) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) {
                map.put(pairs[i], pairs[i + 1]);
            }
            return map;
        }

        @Override
        public void onQuestion(String question) {
            add("onQuestion", of("msg", question));
        }

        @Override
        public void onChatMessage(Map<String, String> message, ArrayList<ChatSettings> tags) {
            add("onChatMessage", message);
        }

        @Override
        public void showMessage(Map<String, String> message, ArrayList<ChatSettings> tags) {
            Map<String, String> data = new HashMap<>(message);
            // The tag list is kept as its size, e.g. "0" for an empty list, or "null" when absent.
            data.put("tags", tags == null ? "null" : Integer.toString(tags.size()));
            add("showMessage", data);
        }

        @Override
        public void showQuestion(Map<String, String> message) {
            add("showQuestion", message);
        }

        @Override
        public void addMessage(Map<String, String> message) {
            add("addMessage", message);
        }

        @Override
        public void insertMessage(int type, Map<String, String> message) {
            add("insertMessage", message);
        }

        @Override
        public void addUserMessage(Map<String, String> message) {
            add("addUserMessage", message);
        }

        @Override
        public void onLoginSuccess() {
            // No data, so the map holds only the event name.
            add("onLoginSuccess", null);
        }

        @Override
        public void refreshMessages() {
            add("refreshMessages", null);
        }

        @Override
        public void refreshView() {
            add("refreshView", null);
        }

        @Override
        public void showEvaluate(String feedback, String rateStore) {
            add("showEvaluate", of("feedback", feedback, "rateStore", rateStore));
        }

        @Override
        public void showFaqLike(String timeMillis, int isLike, String feedback) {
            add("showFaqLike", of("timeMillis", timeMillis, "isLike", Integer.toString(isLike), "feedback", feedback));
        }

        @Override
        public boolean isShown() {
            // Tests set shown to report the chat as visible; ChatJobsTest sets it before a push to
            // get a read receipt.
            return shown;
        }

        @Override
        public void setShowType(int showType) {
            // Stored as given, so getShowType returns the last value the SDK set.
            this.showType = showType;
        }

        @Override
        public int getShowType() {
            return showType;
        }

        @Override
        public void onUploadComplete(String url) {
            add("onUploadComplete", of("msg", url));
        }

        @Override
        public void updateActions(String actions, String replies) {
            add("updateActions", of("actions", actions, "replies", replies));
        }

        @Override
        public boolean isConversationActive() {
            // Always reports no active conversation; the two send methods below record nothing.
            return false;
        }

        @Override
        public void sendChatMessage(String userName, String userId, HashMap message, int type) {
        }

        @Override
        public void sendConversationMessage(String userName, String userId, HashMap message, int type) {
        }
    }

    /**
     * Waits for the count-th login, then checks no further one came, e.g. count 2 means exactly
     * two logins so far.
     */
    static void assertLogin(String user, int count) throws InterruptedException {
        assertNotNull(ChatService.await(user, "login", count));
        assertEquals(count, ChatService.count(user, "login"));
    }
}
