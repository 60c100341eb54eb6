/*
 * Static wrappers over one SharedPreferences file opened by init from an activity; each write
 * commits synchronously. Before init, most methods do nothing or return defaults, but putBoolean
 * and getBoolean have no such check, so init must come first.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefsHelper {

    private static SharedPreferences prefs;

    /**
     * Mode 0 is Context.MODE_PRIVATE; a null activity keeps any earlier prefs.
     */
    public static void init(Activity activity) {
        if (activity != null) {
            prefs = activity.getSharedPreferences("com_ab_shared_preferences", 0);
        }
    }

    public static void putString(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }


    public static void putInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }


    public static void putLong(String key, Long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }


    /**
     * Returns commit's result, true once the value is written to storage.
     */
    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static void addToStringSet(String value, String key) {
        if (prefs != null) {
            // The stored set is copied before adding, because a set from getStringSet must not be
            // changed in place; note the value comes first and the key second.
            Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
            set.add(value);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(key, set);
            editor.commit();
        }
    }

    public static String getString(String key) {
        return prefs != null ? prefs.getString(key, "") : "";
    }

    /**
     * A missing key gives "0", but "" when init has not run.
     */
    public static String getStringOrZero(String key) {
        return prefs != null ? prefs.getString(key, "0") : "";
    }


    public static long getLong(String key) {
        return prefs != null ? prefs.getLong(key, 0l) : 0l;
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }


}
