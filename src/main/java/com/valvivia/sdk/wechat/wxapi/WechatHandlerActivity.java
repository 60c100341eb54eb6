package com.valvivia.sdk.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvivia.sdk.wechat.WeChatSDK;

/**
 * The activity WeChat calls back: hands its intent to WeChatSDK, which passes the request or
 * response on to the game, and finishes.
 */
public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later getIntent returns it and not the one that first created
        // the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WeChatSDK.getInstance().handleIntent(intent, WeChatSDK.getInstance());
        // Finishes after every hand-off, whether the intent came on create or as a new intent.
        finish();
    }
}
