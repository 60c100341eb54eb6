/*
 * End-to-end tests of the chat SDK against the local ChatService under Robolectric, using
 * ChatTestBase for setup, login and waits, with a user id per test so the service keeps each
 * test's traffic apart. The tests open ChatMainActivity and check login and history, drop and
 * reopen the connection, ask questions through TimerManager callback tasks, exchange agent
 * messages, send ratings and FAQ likes, spend reward points through the reward dialog, and log
 * out. Each checks both what the service received, through ChatService.await and count, and what
 * reached the recording listener or the screen.
 */
package com.miraro.chatbot.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.message.receive.ChatEvaluateCommand;
import com.miraro.chatbot.message.receive.ChatMessageCommand;
import com.miraro.chatbot.message.receive.ChatPrivateCommand;
import com.miraro.chatbot.message.receive.FaqLikeCommand;
import com.miraro.chatbot.message.receive.LogoutCommand;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.reward.RewardDialogManager;
import com.miraro.chatbot.reward.RewardRequest;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.ResourceHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatService;

/** Server login, robot chat, agent chat, ratings and rewards against the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {

    /**
     * Reads each chat row's displayed text, e.g. "Agent: ...", "Me: ...", "Robot: ...". The main
     * looper is not idled here; callers go through waitFor, which idles it before each check.
     */
    static List<String> lines(ChatMainActivity screen) {
        ListView list = (ListView) screen.findViewById(ResourceHelper.getResourceId(screen, "id", "lv_chat_messages"));
        ListAdapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return lines;
    }

    @Test
    public void openingTheChatLogsInAndShowsTheHistory() throws Exception {
        // Seeded before the screen opens so the login brings it back; 1000 and 2000 are message
        // times, and 1000 is read back as timeStamp below.
        ChatService.addHistory(user, "Where is my purchase", "Purchases arrive in the mailbox.", 1000L);
        ChatService.agentReply(user, "Your refund is done", 2000L);
        ChatMainActivity screen = Robolectric.buildActivity(ChatMainActivity.class).setup().get();

        // Opening the chat screen logs in by itself; await returns the first login request once it
        // arrives.
        assertNotNull(ChatService.await(user, "login", 1));
        waitFor(() -> lines(screen).containsAll(Arrays.asList("Agent: Your refund is done", "Me: Where is my purchase",
                "Robot: Purchases arrive in the mailbox.")));
        assertEquals("Agent", listener.await("addUserMessage", "msg", "Your refund is done").get("nickname"));
        listener.await("showQuestion", "msg", "Where is my purchase");
        assertEquals("1000", listener.await("showMessage", "msg", "Purchases arrive in the mailbox.").get("timeStamp"));
        // The login carries the app id that setUp passed to TestHost.init.
        assertEquals("chatapp", ChatService.await(user, "login", 1).getString("appId"));

        // a reset logs in again and the history comes again: the screen lists each message once
        List<String> shown = lines(screen);
        // The row count is taken before the reset, so the check below can show the history sent
        // again added no duplicate rows.
        ChatService.failNext(user, "EE0000EE");
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand("lost question", "0", false));
        assertLogin(user, 2);
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand("tell me a joke", "0", false));
        // Only the joke's reply adds a row: shown.size() + 1 means the history repeated after the
        // second login was not listed twice.
        waitFor(() -> lines(screen).get(lines(screen).size() - 1).startsWith("Robot: Sorry"));
        assertEquals(shown.size() + 1, lines(screen).size());
    }

    @Test
    public void aLostConnectionComesBackLogsInAgainAndAnswersWhatWasTyped() throws Exception {
        // Switches from connection type 0, set in setUp, to 1, pointing MqttManager at the local
        // service port; the waits below read MqttManager's connect state.
        ABKCPMqttHelper.connectionType = 1;
        MqttManager.setMqttHost("127.0.0.1");
        MqttManager.setMqttPort(ChatService.PORT);
        ChatMainActivity screen = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        assertNotNull(ChatService.await(user, "login", 1));
        waitFor(() -> "connected".equals(MqttManager.getInstance().getConnectState()));
        // a chat with unread messages logs in again as a reconnect (type 2)
        screen.setShowType(3);
        // drop ends this user's connection on the service; the client must report disconnect
        // before the service is reopened.
        assertTrue(ChatService.drop(user));
        waitFor(() -> "disconnect".equals(MqttManager.getInstance().getConnectState()));
        // Reopened before typing so the client's next connect attempt succeeds.
        ChatService.reopen(user);

        // typed while the client is down: it connects again, logs in again and sends the question once
        ((TextView) screen.findViewById(ResourceHelper.getResourceId(screen, "id", "et_chat_input"))).setText("where is my purchase");
        screen.findViewById(ResourceHelper.getResourceId(screen, "id", "btn_chat_send")).performClick();
        assertLogin(user, 2);
        // The login type is read from the second login request itself.
        assertEquals(2, ChatService.await(user, "login", 2).getInt("type"));
        waitFor(() -> !listener.all("onLoginSuccess").isEmpty());
        waitFor(() -> lines(screen).stream().anyMatch(line -> line.startsWith("Robot: Purchases arrive in the mailbox")));
        // One chat request over two connections: the typed question was held while down and sent
        // once after the new login.
        assertEquals(1, ChatService.count(user, "alice.message.chat"));
        assertEquals(2, ChatService.connections(user));
    }

    @Test
    public void theServerRobotAnswersFromTheFaqs() throws Exception {
        // Fills the local FAQ store before logging in, so the FAQ named in the answer is present
        // when it arrives.
        JSONObject faqs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/faq.json")), "UTF-8"));
        new ChatHistoryFacade().saveSections(faqs.getJSONArray("faqlist"));
        login();
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand("how do I reset my password?", "0", false));
        Map<String, String> faq = listener.await("showMessage", "question", "how do I reset my password?");
        assertEquals("Open Settings and choose Reset password.", faq.get("msg"));
        assertEquals("1", faq.get("commentStatus"));
        assertEquals("Account", faq.get("tagName"));
        assertEquals("100", faq.get("tagId"));
        assertEquals("How do I bind my account", faq.get("actionStr"));
        // url2 went through FaqInfoTask: title and body from the local FAQ store
        assertEquals("How do I reset my password", faq.get("url2Title"));
        assertEquals("Open Settings and choose Reset password.", faq.get("url2Content"));

        // With the third argument true, the reply comes back as replyType 1 with no tags, and the
        // service's second chat request carries answer_type wildcard.
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand("tell me a joke", "0", true));
        Map<String, String> wildcard = listener.await("showMessage", "question", "tell me a joke");
        assertEquals("1", wildcard.get("replyType"));
        assertEquals("0", wildcard.get("tags"));
        assertEquals("wildcard", ChatService.await(user, "alice.message.chat", 2).getString("answer_type"));
    }

    @Test
    public void privateChatReachesTheAgentAndAgentPushesArrive() throws Exception {
        login();
        // A private message lands in the agent inbox kept by the service, not with the robot.
        TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand("I lost my sword", "0"));
        assertNotNull(ChatService.await(user, "chat.private", 1));
        List<JSONObject> inbox = ChatService.agentInbox(user);
        assertEquals(1, inbox.size());
        assertEquals("I lost my sword", inbox.get(0).getString("msg"));

        // chat hidden: parts of the message, one unread per push
        ChatService.agentReply(user, "Found it http://127.0.0.1/sword.png check the mail", 5000L);
        waitFor(() -> listener.all("addMessage").size() == 3);
        assertEquals("http://127.0.0.1/sword.png", listener.all("addMessage").get(1).get("msg"));
        assertEquals("1", listener.all("addMessage").get(1).get("imgFlag"));
        assertEquals("check the mail", listener.all("insertMessage").get(2).get("msg"));
        assertEquals(1, ChatSession.getInstance().getUnreadCount());
        // The SDK set showType 3 on the recorder for the hidden chat.
        assertEquals(3, listener.getShowType());

        // chat shown: the agent's message is marked read
        listener.shown = true;
        // With isShown true, the SDK sends alice.chat.read carrying the message time, 6000, and
        // the unread count stays at 1.
        ChatService.push(user, ChatService.PUSH_USER_MESSAGE, new JSONObject().put("msg", "Anything else?").put("nickname", "Mia").put("time", 6000L));
        assertEquals("Mia", listener.await("addUserMessage", "msg", "Anything else?").get("nickname"));
        assertEquals("6000", ChatService.await(user, "alice.chat.read", 1).getString("time"));
        assertEquals(1, ChatSession.getInstance().getUnreadCount());
    }

    @Test
    public void ratingsAndLikesAreAnswered() throws Exception {
        login();
        TimerManager.getInstance().startCallbackTask(new ChatEvaluateCommand(5, new JSONArray().put("fast"), "great"));
        // A rating of 5 is answered with rateStore "yes"; ChatProtocolTest's rating of 2 gets
        // "no".
        assertEquals("yes", listener.await("showEvaluate", "feedback", "Thank you for rating our service.").get("rateStore"));
        assertEquals("great", ChatService.await(user, "alice.chat.evaluate", 1).getString("else_msg"));

        // Sends like value "2" for the FAQ shown at 1234; the answer reaches showFaqLike keyed by
        // that time.
        TimerManager.getInstance().startCallbackTask(new FaqLikeCommand("2", "1234"));
        Map<String, String> like = listener.await("showFaqLike", "timeMillis", "1234");
        assertEquals("2", like.get("isLike"));
        assertEquals("Thanks for your feedback.", like.get("feedback"));
    }

    @Test
    public void rewardsReadTheBalanceAndSpendIt() throws Exception {
        login();
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // fetched.
        RewardDialogManager.getInstance().show(host);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView balance = dialog.findViewById(ResourceHelper.getResourceId(host, "id", "tv_reward_balance"));
        TextView twenty = dialog.findViewById(ResourceHelper.getResourceId(host, "id", "tv_reward_two"));
        TextView fifty = dialog.findViewById(ResourceHelper.getResourceId(host, "id", "tv_reward_three"));
        // With a balance of 30 from the service, the 20 option is enabled and the 50 option is
        // not.
        waitFor(() -> "30".equals(balance.getText().toString()));
        assertTrue(twenty.isEnabled());
        assertFalse(fifty.isEnabled());

        // Asking for 50 with 30 points gives the insufficient-points toast and leaves the dialog
        // open.
        TimerManager.getInstance().startCallbackTask(new RewardRequest("50"));
        waitFor(() -> ShadowToast.showedToast(host.getString(ResourceHelper.getResourceId(host, "string", "ab_reward_your_points_is_insufficient"))));
        assertTrue(dialog.isShowing());

        // Choosing 20 and confirming closes the dialog, shows the success toast and takes the
        // service balance from 30 to 10.
        twenty.performClick();
        dialog.findViewById(ResourceHelper.getResourceId(host, "id", "ib_reward_ok")).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(host.getString(ResourceHelper.getResourceId(host, "string", "ab_reward_success")), ShadowToast.getTextOfLatestToast());
        assertEquals(10, ChatService.balance(user));

        // With a show URL set, the QA option starts an activity on that URL with appId=chatapp
        // first among the query parameters.
        MqttClient.setShowUrl("http://127.0.0.1/show");
        RewardDialogManager.getInstance().show(host);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getResourceId(host, "id", "tv_reward_qa")).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getDataString().startsWith("http://127.0.0.1/show?appId=chatapp&"));
    }

    @Test
    public void logoutDisconnects() throws Exception {
        login();
        // The command's text reaches the service as the logout feedback.
        TimerManager.getInstance().startCallbackTask(new LogoutCommand(4, "bye", new JSONArray(), null));
        assertEquals("bye", ChatService.await(user, "logout", 1).getString("feedback"));
        // Waits until both the MqttManager status field reads 6 and MqttClient reports disconnect.
        waitFor(() -> MqttManager.mqttTypeStatus == 6 && "disconnect".equals(MqttClient.getInstance().getConnectState()));
    }
}
