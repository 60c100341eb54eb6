package com.miraro.chatbot.utils;

import android.app.Activity;

/**
 * Stand-in for the ad service (advertising id): ad services are not part of this build, so it
 * returns no id.
 */
public class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    public static ConfigLoader getInstance(Activity activity) {
        return instance;
    }

    /** The advertising id: always "" here. */
    public String loadAdvertisingId() {
        return "";
    }
}
