package com.miraro.chatbot.utils;

import static com.miraro.chatbot.BackendHost.init;
import static com.miraro.chatbot.BackendHost.request;
import static com.miraro.chatbot.BackendHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.data.ChatItemFacade;
import com.miraro.chatbot.data.ChatMessageFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.database.model.BaseItem;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.tasks.Faq1FetchTask;
import com.miraro.chatbot.tasks.Faq2FetchTask;
import com.miraro.chatbot.tasks.FaqFetchTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpBackend;

@RunWith(RobolectricTestRunner.class)
public class FaqSyncTest {
    /**
     * One valid section named "Old" with one valid FAQ, written as lenient JSON with unquoted keys
     * and single quotes, which org.json accepts.
     */
    private static final String OLD = "[{sectionId:'9',sectionName:'Old',isValid:1,"
            + "faqs:[{kmContentId:'9001',kmMainid:'p9',question:'Old question',content:'Old',isValid:1}]}]";
    /**
     * Section titles the backend serves, in the List.toString form that titles produces.
     */
    private static final String SERVED = "[Basics, Payment]";
    private static final String SERVED_OP = "[Account, Payment]";
    private String language;

    @Before
    public void keepLanguage() {
        language = ChatSession.getInstance().getSettings().getChatLanguage();
    }

    @After
    public void restoreLanguage() {
        ChatSession.getInstance().getSettings().setChatLanguage(language);
    }

    private static void seedStores() throws Exception {
        new ChatHistoryFacade().saveSections(new JSONArray(OLD));
        new ChatMessageFacade().saveSections(new JSONArray(OLD));
        new ChatItemFacade().saveSections(new JSONArray(OLD));
    }

    private static String titles(List<? extends BaseItem> items) {
        List<String> titles = new ArrayList<>();
        // A null list counts as empty, so a missing store renders as "[]".
        for (BaseItem item : items == null ? new ArrayList<BaseItem>() : items) {
            titles.add(item.getTitle());
        }
        return titles.toString();
    }

    private static String faqStore() {
        return titles(new ChatHistoryFacade().getAllSections());
    }

    private static String faqOpStore() {
        return titles(new ChatMessageFacade().getAllSections());
    }

    private static String faqFormStore() {
        // The form store is read through the FAQs of section "100", where the served form entries
        // are expected.
        return titles(new ChatItemFacade().getFaqsBySection("100"));
    }

    /**
     * True when any recorded faqs request for the app carried this parameter value.
     */
    private static boolean asked(String appId, String key, String value) {
        return HttpBackend.requests("faqs", appId).stream().anyMatch(list -> value.equals(list.params.get(key)));
    }

    private static File file(String dir, String name) {
        // The path is download path + dir + "/" + current language + "/" + name; the parent is
        // created so createNewFile and writes succeed.
        File file = new File(ChatSession.getInstance().getHostConfig().getDownloadPath() + dir + "/"
                + ChatSettings.getInstance().getLanguage() + "/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        // /proc/self/fd holds one link per open descriptor of this process, and the canonical path
        // resolves each link to its target, so a match means the file is still open. This needs a
        // Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (file.getCanonicalPath().equals(fd.getCanonicalPath())) return true;
        }
        return false;
    }

    @Test
    public void initDownloadsAndStoresTheFaqFilesAndAiml() throws Exception {
        Activity activity = init("syncA");
        seedStores();
        // Resetting the faq2 key makes the sync fetch the form list again instead of keeping the
        // seeded store.
        ChatSettings.getInstance().resetFaq2Key();
        ChatSession.getInstance().getHostConfig().setDownloadPath(
                activity.getExternalFilesDir(null) + "/AIHlepSDK/DownloadFiles/syncA/");
        File oldFaq = file("json/faq", "faq_v0.json");
        File oldOp = file("json/faqop", "faqop_v0.json");
        File oldStory = file("aiml", "robot_v0_story.aiml");
        // The v0 files stand for an earlier download; after init the v1 files must exist and the
        // v0 ones must be deleted.
        assertTrue(oldFaq.createNewFile() && oldOp.createNewFile() && oldStory.createNewFile());

        ChatSession.getInstance().sendInitRequest();
        waitFor("old AIML deleted", () -> !oldStory.exists());
        waitFor("AIML robot", () -> ElvaChat.isReady);
        assertTrue(file("aiml", "robot_v1_story.aiml").isFile());
        waitFor("FAQ AIML", () -> file("aiml", "robotfaq_v1_faq.aiml").isFile());
        waitFor("FAQ store", () -> SERVED.equals(faqStore()));
        waitFor("FAQ op store", () -> SERVED_OP.equals(faqOpStore()));
        waitFor("FAQ form store", () -> faqFormStore().contains("How do I bind my account"));
        assertTrue(file("json/faq", "faq_v1.json").isFile());
        // The downloaded FAQ file must be closed after it is written.
        assertFalse(isOpen(file("json/faq", "faq_v1.json")));
        waitFor("old FAQ files deleted", () -> !oldFaq.exists() && !oldOp.exists());
    }

    @Test
    public void failedDownloadFetchesTheList() throws Exception {
        Activity activity = init("syncB");
        seedStores();
        ChatSettings.getInstance().resetFaqKey();
        ChatSession.getInstance().getHostConfig().setDownloadPath(
                activity.getExternalFilesDir(null) + "/AIHlepSDK/DownloadFiles/syncB/");
        // Syncing a file the backend does not serve ends in a faqs list request, and leaves no
        // non-empty file of that name.
        FaqSync.syncFaq(HttpBackend.baseUrl(), "gone.json");
        request("faqs", "syncB", 1);
        waitFor("FAQ store", () -> SERVED.equals(faqStore()));
        assertFalse(file("json/faq", "gone.json").length() > 0);

        // a download cut short leaves no file that a later sync would take as complete
        try (ServerSocket cdn = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String port = System.getProperty("standin.http.port");
            // The port is pointed at this socket only for the one sync call, and is restored as
            // soon as the connection is accepted.
            System.setProperty("standin.http.port", Integer.toString(cdn.getLocalPort()));
            FaqSync.syncFaq(HttpBackend.baseUrl(), "cut.json");
            try (Socket socket = cdn.accept()) {
                System.setProperty("standin.http.port", port);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!in.readLine().isEmpty()) {
                }
                // Sends one 2-byte chunk and closes without the terminating zero chunk, so the
                // download ends partway.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n[{\r\n".getBytes());
            }
        }
        // The cut download also falls back to a list request, and removes the partial file.
        request("faqs", "syncB", 2);
        assertFalse(file("json/faq", "cut.json").exists());
    }

    @Test
    public void fetchTasksFillTheStoresRetryingInEnglish() throws Exception {
        init("syncC");
        seedStores();
        ChatSession.getInstance().getSettings().setChatLanguage("fr");
        // An empty answer for "fr" makes each task ask again with "en", whose lists then fill all
        // three stores.
        HttpBackend.faqAnswer("fr", "");
        ChatSettings.getInstance().resetFaqKey();
        new FaqFetchTask().run();
        ChatSettings.getInstance().resetFaq1Key();
        new Faq1FetchTask().run();
        ChatSettings.getInstance().resetFaq2Key();
        new Faq2FetchTask().run();
        assertTrue(asked("syncC", "l", "fr") && asked("syncC", "l", "en"));
        assertEquals(SERVED, faqStore());
        assertEquals(SERVED_OP, faqOpStore());
        assertTrue(faqFormStore().contains("How do I bind my account"));
    }

    @Test
    public void currentKeyOrBadListKeepsTheStore() throws Exception {
        init("syncD");
        seedStores();
        ChatSettings.getInstance().getLanguage();
        // With the stored key equal to the backend's, the fetch sends that key and the store keeps
        // its old content.
        ChatSettings.getInstance().saveFaqKey(HttpBackend.faqKey());
        new FaqFetchTask().run();
        assertTrue(asked("syncD", "faqkey", HttpBackend.faqKey()));
        assertEquals("[Old]", faqStore());

        ChatSettings.getInstance().resetFaqKey();
        ChatSession.getInstance().getSettings().setChatLanguage("fr");
        // isrefresh with a faqlist that is not an array keeps the store, and the session's faq
        // task is idle afterwards.
        HttpBackend.faqAnswer("fr", "{\"isrefresh\":\"1\",\"faqkey\":\"bad\",\"faqlist\":\"none\"}");
        new FaqFetchTask().run();
        assertEquals("[Old]", faqStore());
        assertTrue(asked("syncD", "l", "fr"));
        assertTrue(ChatSession.getInstance().faqTaskIdle);

        // a list that cannot be saved keeps the old key, so the server sends it again
        ChatSession.getInstance().getSettings().setChatLanguage("en");
        // A section without sectionId and a FAQ without ids cannot be saved; each of the three
        // tasks, run with the key reset, leaves it at "0".
        HttpBackend.faqAnswer("en", "{isrefresh:'1',faqkey:'bad',faqlist:[{sectionName:'No id',faqs:[{isValid:1}]}]}");
        for (Runnable task : new Runnable[] {new FaqFetchTask(), new Faq1FetchTask(), new Faq2FetchTask()}) {
            ChatSettings.getInstance().resetFaqKey();
            task.run();
            assertEquals("0", ChatSettings.getInstance().getFaqKey());
        }
        assertEquals("[Old]", faqStore());
    }
}
