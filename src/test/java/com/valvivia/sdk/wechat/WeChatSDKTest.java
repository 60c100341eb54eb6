/*
 * Runs WeChatSDK inside an AppActivity built by Robolectric and checks what it sends to a
 * simulated WeChat app: the registration broadcast, launches, auth, pay, mini-program and share
 * requests, and the zipped log share. Until installWeChat registers a package with the SDK's own
 * signature, an API level, a pay entry class and a launcher activity, the SDK sees no WeChat.
 * Outgoing intents are taken one at a time from the shadow application's started-activity queue
 * and decoded with the SDK's request classes. Callbacks are fed in through WXEntryActivity, and
 * what reached native code is read from AppActivity's static fields after the GL thread has caught
 * up.
 */
package com.valvivia.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.valvivia.qpgame.xjmh.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatSDKTest {
    private static final String WX = "com.tencent.mm";
    private static final String PAY_ENTRY = "com.tencent.mm.plugin.pay.PayEntry";
    /**
     * Common start of a media message request. Each test appends thumbImagePath, mediaType and the
     * media fields and closes the brace, so MESSAGE alone is not valid JSON.
     */
    private static final String MESSAGE = "{type:2,scene:0,transaction:'t1',title:'T',description:'D',";

    private AppActivity game;

    @Before
    public void setUp() {
        // A fresh activity is built and handed to initialize before every test.
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        WeChatSDK.initialize(game);
    }

    @Test
    public void appCallsReachTheInstalledWeChat() throws Exception {
        // With no WeChat package installed yet, both the install check and the launch report
        // false.
        assertFalse(WeChatSDK.isWXAppInstalled());
        assertFalse(WeChatSDK.openWXApp());
        installWeChat(620823808);
        assertTrue(WeChatSDK.registerApp("wxapp1"));
        // registerApp announces the app with a broadcast, and it is the first broadcast the
        // application sent.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER",
                shadowOf(game.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(WeChatSDK.isWXAppInstalled());
        assertEquals(620823808, WeChatSDK.getWXAppSupportAPI());
        assertTrue(WeChatSDK.isWXAppSupportAPI());
        assertTrue(WeChatSDK.openWXApp());
        assertEquals(WX, sentToWeChat().getComponent().getPackageName());
        // After detach the SDK throws IllegalStateException instead of answering, and any other
        // outcome fails the test.
        WeChatSDK.detach();
        try {
            WeChatSDK.isWXAppInstalled();
            fail();
        } catch (IllegalStateException detached) {
        }
    }

    @Test
    public void sendReqSendsAuthPayAndMiniProgramRequests() throws Exception {
        installWeChat(620823808);
        WeChatSDK.registerApp("wxapp1");
        // The request is lenient JSON with unquoted keys and single quotes; type 1 is read back
        // from the intent extras as a SendAuth request.
        assertTrue(WeChatSDK.sendReq("{type:1,scope:'snsapi_userinfo',state:'s1'}"));
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat().getExtras()).scope);

        assertTrue(WeChatSDK.sendReq("{type:5,appId:'wxapp1',partnerId:'p1',prepayId:'pre1',"
                + "packageValue:'Sign=WXPay',nonceStr:'n1',timeStamp:'1700000000',sign:'s1'}"));
        Intent pay = sentToWeChat();
        // The pay request is addressed to the pay entry class named in the installed package's
        // metadata, not to the launcher.
        assertEquals(PAY_ENTRY, pay.getComponent().getClassName());
        PayReq payReq = new PayReq();
        payReq.fromBundle(pay.getExtras());
        assertEquals("pre1", payReq.prepayId);

        String[][] query = new String[1][];
        // The mini-program launch queries this content URI. The cursor records the selection args
        // it was queried with, and its close does nothing.
        shadowOf(game.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
                new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                        query[0] = args;
                    }

                    @Override
                    public void close() {
                    }
                });
        assertTrue(WeChatSDK.sendReq("{type:19,userName:'gh_shop',path:'pages/pay'}"));
        assertEquals(WX, sentToWeChat().getComponent().getPackageName());
        // Selection args 1 and 2 hold the userName and path from the request.
        assertEquals("gh_shop", query[0][1]);
        assertEquals("pages/pay", query[0][2]);
    }

    @Test
    public void sendReqSendsTextImageWebpageAndFileMessages() throws Exception {
        installWeChat(620823808);
        // an ordinary photo thumbnail: as PNG it passed the SDK's 64 KB thumbnail limit
        String thumb = "thumbImagePath:'" + writeImage("thumb.jpg", 200, true) + "',";
        assertTrue(WeChatSDK.sendReq(MESSAGE + thumb + "mediaType:1,text:'hello'}"));
        WXMediaMessage text = sentMessage();
        assertEquals("hello", ((WXTextObject) text.mediaObject).text);
        assertEquals("T", text.title);
        // The thumbnail is read from the JPEG file named in thumbImagePath.
        assertTrue(text.thumbData.length > 0);

        String image = writeImage("image.jpg", 300, true);
        // An empty thumbImagePath is accepted, and the image file's bytes become imageData.
        assertTrue(WeChatSDK.sendReq(MESSAGE + "thumbImagePath:'',mediaType:2,imagePath:'" + image + "'}"));
        assertTrue(((WXImageObject) sentMessage().mediaObject).imageData.length > 0);

        assertTrue(WeChatSDK.sendReq(MESSAGE + thumb + "mediaType:5,url:'https://game.example/share'}"));
        assertEquals("https://game.example/share", ((WXWebpageObject) sentMessage().mediaObject).webpageUrl);

        assertTrue(WeChatSDK.sendReq(MESSAGE + thumb + "mediaType:6,filePath:'" + image + "'}"));
        // A file message carries the path itself, not the file's content.
        assertEquals(image, ((WXFileObject) sentMessage().mediaObject).filePath);
    }

    @Test
    public void callbacksReachNativeOnTheGlThread() throws Exception {
        installWeChat(620823808);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // WXEntryActivity is started with an auth response delivered as WeChat sends one, and it
        // finishes at once after handing the response on.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(bundle)).setup();
        assertTrue(entry.get().isFinishing());
        // The command type reaches native code as nativeType, and the response fields as JSON text
        // in nativeDesc.
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, awaitNative());
        assertTrue(AppActivity.nativeDesc, AppActivity.nativeDesc.contains("\"code\":\"code1\""));

        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.transaction = "t9";
        bundle = new Bundle();
        req.toBundle(bundle);
        // newIntent delivers a second callback, this time a request from WeChat, to the same
        // activity.
        entry.newIntent(fromWeChat(bundle));
        assertEquals(ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX, awaitNative());
        assertTrue(AppActivity.nativeDesc, AppActivity.nativeDesc.contains("\"transaction\":\"t9\""));
    }

    @Test
    public void wxShareLogZipsTheLogFolderAndSendsItAsAFile() throws Exception {
        installWeChat(620823808);
        // External storage is marked mounted before the log folder is created in it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = game.getExternalFilesDir("YHLog");
        File logs = new File(dir, "YHSSS");
        logs.mkdirs();
        Files.write(new File(logs, "game.log").toPath(), "log line".getBytes());
        WeChatSDK.getInstance().WxShareLog();
        String zipPath = ((WXFileObject) sentMessage().mediaObject).filePath;
        // The zip is written next to the YHSSS folder as YHSSS.zip, and its entries keep the
        // folder name as a prefix.
        assertEquals(new File(dir, "YHSSS.zip").getPath(), zipPath);
        try (ZipFile zip = new ZipFile(zipPath)) {
            assertNotNull(zip.getEntry("YHSSS/game.log"));
        }
    }

    @Test
    public void sendReqRefusesBadJsonUnknownTypesAndAbsentWeChat() throws Exception {
        // Without WeChat installed, even a well-formed auth request fails.
        assertFalse(WeChatSDK.sendReq("{type:1,scope:'snsapi_userinfo',state:'s1'}"));
        installWeChat(570425344);
        // isWXAppSupportAPI reports false for this installed API level.
        assertFalse(WeChatSDK.isWXAppSupportAPI());
        // Refused in turn: truncated JSON, a missing type, type 3, a pay request missing fields,
        // an unknown mediaType, and an image path with no file behind it.
        assertFalse(WeChatSDK.sendReq("{type:"));
        assertFalse(WeChatSDK.sendReq("{scope:'snsapi_userinfo'}"));
        assertFalse(WeChatSDK.sendReq("{type:3}"));
        assertFalse(WeChatSDK.sendReq("{type:5,appId:'wxapp1',partnerId:'p1'}"));
        assertFalse(WeChatSDK.sendReq(MESSAGE + "thumbImagePath:'',mediaType:9}"));
        assertFalse(WeChatSDK.sendReq(MESSAGE + "thumbImagePath:'',mediaType:2,imagePath:'/no/such.jpg'}"));
        // None of the refused requests started an activity.
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    /** The WeChat app stand-in: the package, signature, API level and entries the SDK looks up. */
    private void installWeChat(int apiLevel) throws Exception {
        // The signature constant is private in the SDK class, so it is read by reflection; the
        // fake package is then given the same signature.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WX;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WX;
        info.applicationInfo.metaData = new Bundle();
        // The API level and the pay entry class name are placed in the application metadata of the
        // package.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        pm.installPackage(info);
        // Registers a launcher activity with a MAIN and LAUNCHER filter, so the package has an
        // entry that can be opened.
        ComponentName launcher = new ComponentName(WX, WX + ".ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** The intent WeChat answers with, sent the way the SDK's own channel sends one. */
    private Intent fromWeChat(Bundle bundle) {
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // MMessageActV2.send starts the activity itself. The started intent is then taken off the
        // queue and returned, so the activity can be built from it and the queue is left empty.
        assertTrue(MMessageActV2.send(game, args));
        return sentToWeChat();
    }

    private Intent sentToWeChat() {
        // Removes the oldest started intent from the queue, so each call sees the next one; null
        // once the queue is empty.
        return shadowOf(game.getApplication()).getNextStartedActivity();
    }

    private WXMediaMessage sentMessage() {
        Intent intent = sentToWeChat();
        // Every media message must be addressed to the WeChat package.
        assertEquals(WX, intent.getComponent().getPackageName());
        return new SendMessageToWX.Req(intent.getExtras()).message;
    }

    /** Waits for the GL thread to run what was posted before, then gives the type native saw. */
    private int awaitNative() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task runs after everything posted to the GL thread earlier, so once it counts
        // down the native fields hold the callback's result. The wait fails after five seconds.
        AppActivity.app.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        int type = AppActivity.nativeType;
        // Cleared, so a later callback that never arrives cannot pass on this type.
        AppActivity.nativeType = 0;
        return type;
    }

    private String writeImage(String name, int side, boolean noisy) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Seeded with the side length, so the same size always gives the same pixels.
        Random random = new Random(side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Noisy images get a random colour in every pixel, which compresses poorly.
                // Otherwise the image is a gradient, with green rising along x and blue rising
                // down y.
                bitmap.setPixel(x, y, noisy ? 0xff000000 | random.nextInt() : 0xff000000 | (x * 255 / side) << 8 | y * 255 / side);
            }
        }
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved at JPEG quality 100 in the cache dir; the returned path is what the requests
            // name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }
}
