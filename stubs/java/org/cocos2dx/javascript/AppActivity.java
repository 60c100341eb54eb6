package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cocos game host activity: it holds itself in {@link #app} and runs GL thread
 * work on one thread of its own, as the game engine's GL thread would. Like the game, it loads its
 * native library when the class is loaded: here the stand-in stubs/native/cocos2djs.c, which
 * records the last event WeChatSDK hands to native in {@link #nativeType} and {@link #nativeDesc}.
 */
public class AppActivity extends Activity {
    public static AppActivity app;
    public static int nativeType;
    public static String nativeDesc;

    static {
        System.loadLibrary("cocos2djs");
    }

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
