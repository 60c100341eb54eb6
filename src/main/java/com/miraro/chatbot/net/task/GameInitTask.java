package com.miraro.chatbot.net.task;

import android.content.Context;

import com.miraro.chatbot.network.InitRequestTask;

import java.util.TimerTask;

/**
 * The periodic re-init that InitTask schedules every initPeriod seconds.
 */
public class GameInitTask extends TimerTask {
    private final Context context;

    public GameInitTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Runs synchronously on the timer's thread, so a slow init delays the following runs.
        new InitRequestTask(context).run();
    }
}
