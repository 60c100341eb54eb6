package com.miraro.chatbot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.HttpBackend;

/** Test host: the stand-in backend, a fresh activity and ChatSession.init, and waits. */
public final class BackendHost {

    private BackendHost() {
    }

    /** Starts the stand-in with its defaults and inits the SDK for this app id; returns the activity. */
    public static Activity init(String appId) {
        // Reset follows start so each test begins from the backend's defaults, whatever an earlier
        // test configured on it.
        HttpBackend.start();
        HttpBackend.reset();
        return TestHost.init(appId);
    }

    /**
     * Serves no file names and "unchanged" FAQ lists in this language, so a sync started now writes
     * no store (and none after the test, once its three list requests came).
     */
    public static void keepStores(String language) {
        // A null config value means no file name is served, so a sync has nothing to download into
        // these four stores.
        for (String name : new String[] {"faqFileName", "OperFileName", "storyAimlFileName", "faqAimlFileName"}) {
            HttpBackend.config(name, null);
        }
        HttpBackend.faqAnswer(language, "{\"isrefresh\":\"0\"}");
    }

    /** The count-th request of this app at the endpoint. */
    public static HttpBackend.Request request(String endpoint, String appId, int count) throws InterruptedException {
        List<HttpBackend.Request> found = HttpBackend.await(endpoint, appId, count);
        assertTrue(endpoint + " #" + count + " of " + appId + ", got " + found, found.size() >= count);
        // Count is 1-based: count 1 gives found.get(0). The assert above guarantees the index
        // exists.
        return found.get(count - 1);
    }

    /** Polls until the condition holds, 20 seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline. A condition that already holds returns before any check of the
        // time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
