/*
 * Writes a device report as UTF-8 to a gameInfo file under the host activity's external files
 * folder, replacing any earlier content.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;

import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the last device report in the SDK data folder.
 */
public class FileUtil {

    public static void saveGameInfo(String gameInfo) {
        Activity activity = ActivityHolder.getActivity();
        File dir = activity == null ? null : activity.getExternalFilesDir(null);
        // With no host activity, no external storage or a null report, nothing is written and the
        // caller is not told.
        if (dir == null || gameInfo == null) {
            return;
        }
        File dataDir = new File(dir, "AIHlepSDK/data");
        // The folder is created on first use; if it can't be created, the report is dropped.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dataDir, "gameInfo"))) {
            out.write(gameInfo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
