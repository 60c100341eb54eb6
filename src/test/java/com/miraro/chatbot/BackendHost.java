package com.miraro.chatbot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.session.ChatSession;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.HttpBackend;

/** Test host: the stand-in backend, a fresh activity and ChatSession.init, and waits. */
public final class BackendHost {

    private BackendHost() {
    }

    /** Starts the stand-in with its defaults and inits the SDK for this app id; returns the activity. */
    public static Activity init(String appId) {
        HttpBackend.start();
        HttpBackend.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", appId);
        args.put("appSecret", "key-" + appId);
        args.put("domain", "game.test");
        ChatSession.getInstance().init(activity, args);
        return activity;
    }

    /**
     * Serves no file names and "unchanged" FAQ lists in this language, so a sync started now writes
     * no store (and none after the test, once its three list requests came).
     */
    public static void keepStores(String language) {
        for (String name : new String[] {"faqFileName", "OperFileName", "storyAimlFileName", "faqAimlFileName"}) {
            HttpBackend.config(name, null);
        }
        HttpBackend.faqAnswer(language, "{\"isrefresh\":\"0\"}");
    }

    /** The count-th request of this app at the endpoint. */
    public static HttpBackend.Request request(String endpoint, String appId, int count) throws InterruptedException {
        List<HttpBackend.Request> found = HttpBackend.await(endpoint, appId, count);
        assertTrue(endpoint + " #" + count + " of " + appId + ", got " + found, found.size() >= count);
        return found.get(count - 1);
    }

    /** Polls until the condition holds, 20 seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
