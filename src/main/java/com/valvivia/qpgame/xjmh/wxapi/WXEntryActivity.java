package com.valvivia.qpgame.xjmh.wxapi;

import com.valvivia.sdk.wechat.wxapi.WechatHandlerActivity;

/**
 * WeChat SDK related activity
 *
 */

public class WXEntryActivity extends WechatHandlerActivity {
}
