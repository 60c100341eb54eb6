/*
 * Sets up the state a host game creates before using the chat SDK, for tests under Robolectric.
 * init builds and sets up a fresh Activity, fills a string map with the app id, a secret derived
 * from it, a domain and the host app's name, version and package, and hands both to
 * ChatSession.init, so later tests work against that session. faqFile reads the FAQ JSON from a
 * path resolved against the working directory, so tests must run from the module root.
 */
package com.miraro.chatbot;

import android.app.Activity;

import com.miraro.chatbot.session.ChatSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the host game does before using the SDK: a fresh activity handed to ChatSession.init. */
public final class TestHost {

    public static Activity init(String appId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", appId);
        // The secret is derived from the app id, e.g. "app1" gives "key-app1", so each app id gets
        // its own.
        args.put("appSecret", "key-" + appId);
        args.put("domain", "game.example");
        args.put("hostApplicationName", "Game");
        args.put("hostAppVersion", "2.0");
        args.put("hostPackageName", "com.example.game");
        ChatSession.getInstance().init(activity, args);
        return activity;
    }

    /** The FAQ list the stand-in backend serves. */
    public static JSONObject faqFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/faq.json")), StandardCharsets.UTF_8));
    }
}
