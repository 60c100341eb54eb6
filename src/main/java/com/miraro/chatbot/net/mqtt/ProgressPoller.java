/*
 * Drives a progress view for one upload by polling that upload's stored progress for about ten
 * seconds on its own thread. The shown progress only rises: it jumps to any higher reported value,
 * and once the upload reports 100 it climbs to 100 in random steps. It then posts 101 to the view
 * and removes the key's stored progress.
 */
package com.miraro.chatbot.net.mqtt;

import com.miraro.chatbot.utils.FileUploader;
import com.miraro.chatbot.utils.LogBuffer;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.Random;

public class ProgressPoller implements Runnable {
    private ProcessImageView progressView;
    private int progress;
    private String fileKey;
    private Random random;

    public ProgressPoller(ProcessImageView imageView, String key) {
        progressView = imageView;
        fileKey = key;
        random = new Random();
    }

    private void updateProgress() {
        int progressState = FileUploader.getUploadProgress(fileKey);
        if (progressState == 100) {
            LogBuffer.getInstance().println(fileKey + " progress:" + progress);
            while (progress < 100) {
                // Each step adds 15 to 24 points and is clamped at 100: from 40, steps of 17, 22,
                // 15 and 20 give 57, 79, 94, then 114 clamped to 100.
                progress += 15 + random.nextInt(10);
                if (progress > 100) {
                    progress = 100;
                }

                progressView.setProgress(progress);

                if (progress == 100) {
                    break;
                }

                pauseBetweenUpdates();
            }

        } else if (progressState > progress) {
            progress = progressState;
            progressView.setProgress(progress);
        }

        // The progress field stays at 100 or more, so this runs again on every later poll until
        // the time limit.
        if (progress >= 100) {
            progressView.setProgress(101);
            FileUploader.removeProgress(fileKey);
        }

    }

    private void pauseBetweenUpdates() {
        try {
            Thread.sleep(100 + random.nextInt(100));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        while (true) {
            updateProgress();

            pauseBetweenUpdates();

            // The time is checked after the pause, so an upload still under 100 after ten seconds
            // leaves the view at its last value.
            if (System.currentTimeMillis() - startTime > 10 * 1000) {
                break;
            }
        }
    }
}
