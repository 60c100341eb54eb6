/*
 * Runs a Robolectric test that plays the host app end to end and prints what the SDK exposes. The
 * two backend services are started first, and only then is GameActivity built, so its onCreate
 * init and init request go out after they are up. The test then polls shared SDK state
 * (ElvaChat.isReady and the FAQ tables read through ChatHistoryFacade) until both are filled or 30
 * s pass. It prints config and the FAQ tree, then types each question into ChatMainActivity's
 * input and clicks send. After each question it pumps the main looper until the list has grown by
 * two rows or 15 s pass, and finally prints every row.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.database.model.ChatSession;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ChatService;
import standin.HttpBackend;

/**
 * The example: a game's host activity under Robolectric doing the game's part only, against the
 * stand-in backend: init, wait for the FAQ and robot sync, print what the SDK reports, then open the
 * chat screen, ask the questions and print the screen's transcript. Run it with
 * {@code mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false} plus, if wanted,
 * {@code -Dexample.appId=... -Dexample.appKey=... -Dexample.domain=...} and
 * {@code -Dexample.question="first question|second question"}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The game's activity: hands the SDK its app id, key and domain and starts the init. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keys are "appId", "appSecret" and "domain"; the example.appKey property feeds
            // "appSecret", and each entry falls back to its default when the property is unset.
            HashMap<String, String> args = new HashMap<>();
            args.put("appId", System.getProperty("example.appId", "example-game"));
            args.put("appSecret", System.getProperty("example.appKey", "example-key"));
            args.put("domain", System.getProperty("example.domain", "example.game"));
            // init receives the activity and the argument map before sendInitRequest runs; both go
            // through the same session singleton.
            com.miraro.chatbot.session.ChatSession.getInstance().init(this, args);
            com.miraro.chatbot.session.ChatSession.getInstance().sendInitRequest();
        }
    }

    /**
     * Queried by waitForSync and printFaqs; its list getters may return null, which count turns
     * into 0.
     */
    private final ChatHistoryFacade faqs = new ChatHistoryFacade();

    @Test
    public void run() throws Exception {
        // Prints whatever HttpBackend.start returns.
        print("stand-in backend at " + HttpBackend.start());
        ChatService.start();
        // setup() drives the activity through create, start and resume, so GameActivity.onCreate
        // has run when this returns.
        Robolectric.buildActivity(GameActivity.class).setup();
        // waitForSync only sleeps and never idles the main looper, so the sync it waits for must
        // complete on other threads.
        waitForSync();
        printConfig();
        printFaqs();
        chat(System.getProperty("example.question", "How do I reset my password?|Where is my purchase?").split("\\|"));
    }

    /** Opens the chat screen, asks each question and waits for its answer, then prints the transcript. */
    private void chat(String[] questions) throws InterruptedException {
        // setup() runs ChatMainActivity.onCreate, which registers the screen in ActivityHolder and
        // starts the welcome thread.
        ChatMainActivity screen = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(ResourceHelper.getResourceId(screen, "id", "lv_chat_messages"));
        EditText input = (EditText) screen.findViewById(ResourceHelper.getResourceId(screen, "id", "et_chat_input"));
        for (String question : questions) {
            // The loop below waits for two new rows: the user's own line and one reply. With 3
            // rows before, it waits until there are 5.
            int before = list.getAdapter().getCount();
            input.setText(question);
            screen.findViewById(ResourceHelper.getResourceId(screen, "id", "btn_chat_send")).performClick();
            // On timeout the loop just ends and the next question is sent; no error is raised.
            long end = System.currentTimeMillis() + 15000;
            while (list.getAdapter().getCount() < before + 2 && System.currentTimeMillis() < end) {
                // The screen adds rows through runOnUiThread from worker threads; without idling
                // the main looper those posted runnables never run and the count never grows.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
        print("chat transcript:");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The screen's adapter returns a TextView whose text is built by
            // ChatMainActivity.describe, so each row reads "sender: text".
            print("  " + ((TextView) adapter.getView(i, null, list)).getText());
        }
    }

    private void waitForSync() throws InterruptedException {
        // Polls every 100 ms for at most 30 s and returns silently on timeout, so the values
        // printed afterwards may be unset.
        long end = System.currentTimeMillis() + 30000;
        // Both must hold: the local robot is ready and at least one FAQ section exists.
        while (!(ElvaChat.isReady && count(faqs.getAllSections()) > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private void printConfig() {
        com.miraro.chatbot.session.ChatSession session = com.miraro.chatbot.session.ChatSession.getInstance();
        print("app id " + session.getHostConfig().getAppId() + ", device id " + session.getDeviceIds().getDeviceId()
                + ", language " + ChatSettings.getInstance().getLanguage());
        print("download folder " + session.getHostConfig().getDownloadPath());
        print("chat server " + MqttClient.getKcpServer() + ":" + MqttClient.getSvrPort() + ", upload "
                + MqttClient.getUploadUrl() + ", chat length " + ChatSettings.getChatLength());
        print("local robot ready " + ElvaChat.isReady);
    }

    private void printFaqs() {
        List<ChatSession> sections = faqs.getAllSections();
        print("FAQ sections " + count(sections));
        // A null section list is replaced by an empty one so the loop simply does not run.
        for (ChatSession section : sections == null ? new ArrayList<ChatSession>() : sections) {
            List<ChatSession> subSections = faqs.getSubSections(section.getSectionId());
            // A section without subsections prints its own FAQ count; one with subsections prints
            // only a "Parent > Child: n FAQs" line for each subsection.
            if (count(subSections) == 0) {
                print("  " + section.getTitle() + ": " + count(faqs.getFaqsBySection(section.getSectionId())) + " FAQs");
            }
            for (ChatSession sub : subSections == null ? new ArrayList<ChatSession>() : subSections) {
                print("  " + section.getTitle() + " > " + sub.getTitle() + ": "
                        + count(faqs.getFaqsBySection(sub.getSectionId())) + " FAQs");
            }
        }
    }

    /**
     * Null counts as empty, so a missing list prints 0.
     */
    private static int count(List<?> list) {
        return list == null ? 0 : list.size();
    }

    private static void print(String line) {
        // The prefix marks these lines apart from other console output.
        System.out.println("Example: " + line);
    }
}
