package com.miraro.chatbot.files;

import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;

import java.io.File;

/**
 * The download folder of the host config.
 */
public class DownloadDirs {

    /** Creates the download folder when it is missing. */
    public static void prepare() {
        String path = ChatSession.getInstance().getHostConfig().getDownloadPath();
        // A blank path creates nothing.
        if (ChatUtils.isBlank(path)) {
            return;
        }
        // The result is ignored, so an existing folder and a failed create look alike.
        new File(path).mkdirs();
    }
}
