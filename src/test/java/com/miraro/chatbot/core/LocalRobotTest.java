/*
 * Tests the local AIML robot under Robolectric. setUp inits the host, points the MQTT client at a
 * local port with auto-reconnect off, copies a fixed AIML file into a temporary download path for
 * the current language, inits ElvaChat on it and attaches a recording listener. The tests type on
 * ChatMainActivity or ask directly, then check both the listener's events and the rows shown in
 * the chat list; tearDown detaches the listener and destroys the screen when one was built.
 */
package com.miraro.chatbot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.TestHost;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.ChatTestBase;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ResourceHelper;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The local AIML robot answering on the chat screen and the listener. */
@RunWith(RobolectricTestRunner.class)
public class LocalRobotTest {
    /**
     * A fresh temporary folder per test, so each run starts with its own download path and AIML
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ChatTestBase.Recorder listener;
    private ActivityController<ChatMainActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestHost.init("app1");
        MqttClient.setKcpServer("127.0.0.1");
        MqttClient.setSvrPort(1883);
        // The flag is static and outlives a test in the same JVM, so it is reset before each one.
        ElvaChat.loginMessageShown = false;
        ChatMqttUtils.setAutoReconnect(false);
        // The trailing slash matters: the path is concatenated with "aiml/<language>/..." below as
        // well as set as the download path.
        String dir = folder.getRoot() + "/";
        ChatSession.getInstance().getHostConfig().setDownloadPath(dir);
        String language = ChatSettings.getInstance().getLanguage();
        // The robot file goes to aiml/<language>/robot_story.aiml under the download path; the
        // last test shows that with no such files ElvaChat.init leaves the robot not ready.
        File aiml = new File(dir + "aiml/" + language + "/robot_story.aiml");
        // Creates the aiml and language folders, since Files.copy fails when the target's parent
        // is missing.
        aiml.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/backend/data/robot.aiml"), aiml.toPath());
        ElvaChat.init("app1", language);
        listener = new ChatTestBase.Recorder();
        ChatSession.getInstance().setChatListener(listener);
    }

    @After
    public void tearDown() {
        ChatSession.getInstance().setChatListener(null);
        // Only the first test builds a screen; the others leave it null.
        if (screen != null) {
            screen.pause().stop().destroy();
            // Runs callbacks posted during destroy so they don't spill into the next test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> transcript() {
        // Runs posted UI work first so the adapter holds messages added from listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.get().findViewById(ResourceHelper.getResourceId(screen.get(), "id", "lv_chat_messages"));
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return lines;
    }

    private void type(String text) {
        ChatMainActivity activity = screen.get();
        ((EditText) activity.findViewById(ResourceHelper.getResourceId(activity, "id", "et_chat_input"))).setText(text);
        activity.findViewById(ResourceHelper.getResourceId(activity, "id", "btn_chat_send")).performClick();
    }

    @Test
    public void aMatchedQuestionIsAnsweredOnTheScreenAndTheListener() throws Exception {
        assertTrue(ElvaChat.isReady);
        screen = Robolectric.buildActivity(ChatMainActivity.class).setup();
        // Building the screen registers it with ActivityHolder as the chat activity.
        assertEquals(screen.get(), ActivityHolder.getChatActivity());
        listener.await("showMessage", "msg", "Hello, I am the game's assistant. Ask me anything.");

        type("How do I reset my password?");
        Map<String, String> answer = listener.await("onChatMessage", "msg", "Open Settings and choose Reset password.");
        assertEquals("Account", answer.get("tagName"));
        listener.await("updateActions", "actions", "Still locked out");
        List<String> lines = transcript();
        assertTrue(lines.toString(), lines.contains("Me: How do I reset my password?"));
        assertTrue(lines.toString(), lines.contains("Robot: Open Settings and choose Reset password."));
    }

    @Test
    public void aWildcardMatchGoesToTheServerRobot() throws Exception {
        // Asked with no screen: a wildcard match yields onQuestion and no onChatMessage, so the
        // question is passed on instead of answered locally.
        ElvaChat.askQuestion("Tell me a joke");
        listener.await("onQuestion", "msg", "Tell me a joke");
        assertTrue(listener.all("onChatMessage").isEmpty());
    }

    @Test
    public void noAimlFilesLeaveTheRobotNotReady() {
        // A path with no aiml folder, so init finds no files.
        ChatSession.getInstance().getHostConfig().setDownloadPath(folder.getRoot() + "/none/");
        ElvaChat.init("app1", "en");
        assertTrue(!ElvaChat.isReady);
    }
}
