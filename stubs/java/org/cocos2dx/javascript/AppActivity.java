package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cocos game host activity: it holds itself in {@link #app} and runs GL thread
 * work on one thread of its own, as the game engine's GL thread would.
 */
public class AppActivity extends Activity {
    public static AppActivity app;

    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
    }

    public static Context getContext() {
        return app;
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
