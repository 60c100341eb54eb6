/*
 * Keeps a bounded in-memory list of recent error logs for later collection. error() records a
 * message and also forwards it to Android's Log.e. drainLogs hands back everything collected so
 * far, newest first, and empties the buffer. The queue is static and shared across callers; the
 * singleton instance serves only the debugEnabled check in println.
 */
package com.miraro.chatbot.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class LogBuffer {
    private boolean debugEnabled = false;

    /**
     * Newest entries sit at the front and the oldest at the back, where trimming happens.
     */
    private static LinkedList<HashMap> logQueue = new LinkedList<>();

    private LogBuffer() { }

    private static class InstanceHolder {
        private static final LogBuffer instance = new LogBuffer();
    }

    public static int error(String tag, String msg) {
        addLog(Log.ERROR, tag, msg);
        return Log.e(tag, msg);
    }

    public static LogBuffer getInstance() {
        return InstanceHolder.instance;
    }

    private static void addLog(Integer logLevel, String tag, String msg) {
        HashMap entry = new HashMap();
        entry.put("message", msg);
        entry.put("level", logLevel);
        entry.put("tag", tag);
        pushLog(entry);
    }

    private static void pushLog(HashMap entry) {
        // The trim runs only when size exceeds 100 before the add, so the queue peaks at 101
        // entries: at 101, one is removed and one added; at 100, none is removed.
        if (logQueue.size() > 100) {
            try {
                logQueue.removeLast();
            } catch (NoSuchElementException e) {
                Log.d("ElvaLog", "Exception No Such Element", e);
            }
        }
        logQueue.addFirst(entry);
    }

    /**
     * Returns null rather than an empty list when nothing is queued; otherwise entries come back
     * newest first.
     */
    public static ArrayList<HashMap>drainLogs() {
        ArrayList<HashMap> logs;

        if (logQueue.size() == 0) {
            logs = null;
        } else {
            logs = new ArrayList<>();
            int maxCnt = logQueue.size();
            for (int i = 0; i < maxCnt; i++) {
                try {
                    logs.add(logQueue.removeFirst());
                } catch (NoSuchElementException e) {
                    Log.d("ElvaLog", "Exception No Such Element", e);
                }
            }
            logQueue.clear();
        }

        return logs;
    }

    public static void clearLogs() {
        logQueue.clear();
    }

    /**
     * Prints only when the singleton's debugEnabled flag is set.
     */
    public void println(String out) {
        if (LogBuffer.getInstance().debugEnabled) {
            System.out.println(out);
        }
    }
}
