/*
 * Tests protocol rules of the chat client against the local ChatService, using ChatTestBase for
 * setup, login and waits. One test pushes messages nobody asked for and checks each reaches the
 * handler for its topic; one makes the service answer with errorCode values and checks an ordinary
 * code drops just that reply while EE0000EE leads to a second login; one checks that buffered logs
 * go with the first private message of a conversation and again after a rating ends it.
 */
package com.miraro.chatbot.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.miraro.chatbot.message.receive.ChatEvaluateCommand;
import com.miraro.chatbot.message.receive.ChatMessageCommand;
import com.miraro.chatbot.message.receive.ChatPrivateCommand;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.LogBuffer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatService;

/** The rules the chat rests on: routing by topic, errorCode answers, reconnects, logs sent once. */
@RunWith(RobolectricTestRunner.class)
public class ChatProtocolTest extends ChatTestBase {

    /**
     * Asks through a callback task, as the chat screen would, with the arguments the server-robot
     * tests use.
     */
    private void ask(String question) {
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand(question, "0", false));
    }

    @Test
    public void aReplyNobodyAwaitsIsDroppedAndPushesGoToTheirHandlers() throws Exception {
        // Cleared first so the check below shows one of the pushes set it again.
        ChatSession.getInstance().setFaqReady(false);
        login();
        // A like push with no pending like reaches no showFaqLike; the store-review push ends in
        // refreshView and one unread.
        ChatService.push(user, "alice.faq.like", new JSONObject().put("timeMillis", 1L).put("isLike", "1"));
        ChatService.push(user, ChatService.PUSH_STORE_REVIEW, new JSONObject().put("storeReview", "yes"));
        waitFor(() -> !listener.all("refreshView").isEmpty());
        assertTrue(listener.all("showFaqLike").isEmpty());
        assertTrue(ChatSession.getInstance().isFaqReady());
        assertEquals(1, ChatSession.getInstance().getUnreadCount());
    }

    @Test
    public void errorCodeAnswersAreDroppedAndEE0000EEReconnects() throws Exception {
        login();
        // E1 on the answer to the first question drops that answer; the next question is still
        // answered and no new login happens.
        ChatService.failNext(user, "E1");
        ask("first question");
        assertNotNull(ChatService.await(user, "alice.message.chat", 1));
        ask("where is my purchase");
        listener.await("showMessage", "question", "where is my purchase");
        assertEquals(1, ChatService.count(user, "login"));

        ChatService.failNext(user, "EE0000EE");
        ask("third question");
        assertLogin(user, 2);
        waitFor(() -> "connected".equals(MqttManager.getInstance().getConnectState()));
        ask("fourth question");
        listener.await("showMessage", "question", "fourth question");
        // Only the second and fourth questions were answered; the first and third replies carried
        // error codes.
        assertEquals(2, listener.all("showMessage").size());
    }

    @Test
    public void logsGoWithTheFirstPrivateMessageOnly() throws Exception {
        login();
        // Logged before any private message, so it goes with the first one only.
        LogBuffer.error("Elva", "before the chat");
        TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand("one", "0"));
        assertNotNull(ChatService.await(user, "chat.private", 1));
        TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand("two", "0"));
        assertNotNull(ChatService.await(user, "chat.private", 2));

        // a rating ends the conversation: the next one sends the logs again
        TimerManager.getInstance().startCallbackTask(new ChatEvaluateCommand(2, new JSONArray(), ""));
        assertEquals("no", listener.await("showEvaluate", "feedback", "Thank you for rating our service.").get("rateStore"));
        LogBuffer.error("Elva", "after the rating");
        TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand("three", "0"));
        assertNotNull(ChatService.await(user, "chat.private", 3));

        List<JSONObject> inbox = ChatService.agentInbox(user);
        assertTrue(inbox.get(0).getString("logs").contains("before the chat"));
        assertFalse(inbox.get(1).has("logs"));
        assertTrue(inbox.get(2).getString("logs").contains("after the rating"));
        assertFalse(inbox.get(2).getString("logs").contains("before the chat"));
    }
}
