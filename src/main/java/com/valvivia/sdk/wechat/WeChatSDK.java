/*
 * Wraps the WeChat open SDK behind static methods: initialize creates the shared IWXAPI and
 * registerApp registers it, and every method that uses wx_api depends on that order, since wx_api
 * stays null until initialize runs. Script code calls sendReq with a JSON string whose "type"
 * field picks a builder for a share message, an auth request, an app payment or a mini program
 * launch. Share messages are built in steps: base info, then an optional thumbnail, then a media
 * object chosen by reflection from "mediaType". Images are shrunk to the byte limits held in
 * static fields, which the two setters can lower. Answers that come back through handleIntent
 * reach onReq and onResp, which serialize them with Gson for the native callbacks.
 */
package com.valvivia.sdk.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvivia.qpgame.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.cocos2dx.javascript.AppActivity;

/**
 * WeChat API SDK wrapper; events are passed to native code on the GL thread.
 *
 */

public class WeChatSDK implements IWXAPIEventHandler {
    private final static String TAG = "WeChatSDK";
    private final static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static IWXAPI wx_api;
    /**
     * Current JPEG byte budgets passed to getImage; the setters change them only within the fixed
     * caps below.
     */
    private static int maxFileSizeOfImage = 10 * 1024 * 1024; // 10M by default
    private static int maxFileSizeOfThumbImage = 32 * 1024; // 32K by default
    /**
     * When true, getImage sends every decoded bitmap through compressImage; otherwise the decoded
     * bitmap is returned unchanged.
     */
    private static boolean isCompress = true;

    private final static int MAX_FILE_SIZE_IMAGE = 10 * 1024 * 1024;
    private final static int MAX_FILE_SIZE_THUMB_IMAGE = 32 * 1024;
    private final static int MAX_FILE_SIZE_FILE = 10 * 1024 * 1024;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class. It is also the
     * receiver WeChat calls back through onReq and onResp.
     */
    public static class WeChatSDKSingletonHolder {
        private final static WeChatSDK INSTANCE = new WeChatSDK();
    }

    private WeChatSDK() {
    }

    private static void LogException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and returns the bytes, or null for a null bitmap.
     */
    private static byte[] bitMapToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            return null;
        }

        byte[] result = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG, the format compressImage sized the thumbnail in. Recycling is done only after
        // compress has written all bytes to output.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            LogException(e);
        }

        return result;
    }

    // transaction id: the given prefix followed by the current time
    public static String buildTransaction(final String type) {
        // Example: buildTransaction("file") yields "file" followed by the millisecond clock, such
        // as "file1234"; an empty prefix yields only the digits. A null prefix throws, because
        // equals is called on it.
        return type.equals("") ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns the input itself if its quality-100 JPEG already fits maxSize bytes, otherwise a
     * newly decoded bitmap. The input is never recycled here, and any exception yields null.
     */
    private static Bitmap compressImage(Bitmap image, int maxSize) {
        if (image == null) {
            return null;
        }

        Bitmap result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int max = 100;
            int min = 0;
            int quality = max;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            Log.d(TAG, String.format("quality:%d,  %d", quality, baos.size()));
            if (baos.size() > maxSize) {
                // binary search for a JPEG quality that fits between 90% and 100% of maxSize
                for (int i = 0; i < 6; ++i) {
                    quality = (max + min) / 2;
                    baos.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    if (baos.size() <= maxSize) {
                        if (baos.size() < maxSize * 0.9) {
                            min = quality;
                        } else {
                            break;
                        }
                    } else {
                        max = quality;
                    }
                }

                // The bitmap is decoded from the chosen JPEG bytes, so its pixels carry that
                // quality's compression loss.
                ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
                result = BitmapFactory.decodeStream(is, null, null);
                if (baos.size() > maxSize) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Example: 128K of output against a 32K limit gives sqrt(4) = 2, so the
                    // decoder halves width and height. A ratio under 4 truncates to 1, which means
                    // no subsampling.
                    opt.inSampleSize = (int) Math.sqrt((double) baos.size() / maxSize);
                    // ByteArrayInputStream.reset returns to the start, so the same bytes are
                    // decoded a second time.
                    is.reset();
                    result = BitmapFactory.decodeStream(is, null, opt);
                }

            } else {
                result = image;
            }
        } catch (Exception e) {
            LogException(e);
            result = null;
        }

        return result;
    }

    public static void detach() {
        wx_api.detach();
    }

    /**
     * Title and description are required; a missing key makes get return null, and the resulting
     * exception is caught and turned into false. The thumbnail must succeed before the optional
     * fields are copied, and those are copied only when they are JSON primitives.
     */
    private static boolean fillMessageBaseInfoOfReq(SendMessageToWX.Req req, JsonObject root) {
        if (root == null) {
            Log.i(TAG, "sendReq: fillMessageBaseInfoOfReq failed");
            return false;
        }

        try {
            req.message.title = root.get("title").getAsString();
            req.message.description = root.get("description").getAsString();
            if (!fillMessageThumbImageOfReq(req, root)) {
                Log.i(TAG, "sendReq: fillMessageThumbImageOfReq failed");
                return false;
            }

            if (root.has("mediaTagName") && root.get("mediaTagName").isJsonPrimitive()) {
                req.message.mediaTagName = root.get("mediaTagName").getAsString();
            }
            if (root.has("messageAction") && root.get("messageAction").isJsonPrimitive()) {
                req.message.messageAction = root.get("messageAction").getAsString();
            }
            if (root.has("messageExt") && root.get("messageExt").isJsonPrimitive()) {
                req.message.messageExt = root.get("messageExt").getAsString();
            }
        } catch (Exception e) {
            LogException(e);
            return false;
        }

        return true;
    }

    /**
     * Handlers for media types 1, 2, 5 and 6 catch only JsonParseException. A missing key throws
     * NullPointerException, which reaches fillMessageReq wrapped in InvocationTargetException and
     * is turned into false there.
     */
    private static boolean fillMessageMediaObjectOfReq_mediaType_1(SendMessageToWX.Req req, JsonObject root) {
        boolean success = false;
        try {
            String text = root.get("text").getAsString();
            req.message.mediaObject = new WXTextObject(text);
            success = true;
        } catch (JsonParseException e) {
            LogException(e);
        }

        return success;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_2(SendMessageToWX.Req req, JsonObject root) {
        boolean success = false;
        try {
            String filePath = root.get("imagePath").getAsString();
            // only checks that the image file can be opened
            try {
                new FileInputStream(filePath).close();
            } catch (IOException e) {
                LogException(e);
                return false;
            }
            Bitmap bitmap = getImage(filePath, maxFileSizeOfImage);
            req.message.mediaObject = new WXImageObject(bitmap);
            success = true;
        } catch (JsonParseException e) {
            LogException(e);
        }
        return success;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_5(SendMessageToWX.Req req, JsonObject root) {
        boolean success = false;
        try {
            String url = root.get("url").getAsString();
            req.message.mediaObject = new WXWebpageObject(url);
            success = true;
        } catch (JsonParseException e) {
            LogException(e);
        }
        return success;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_6(SendMessageToWX.Req req, JsonObject root) {
        boolean success = false;
        try {
            String filePath = root.get("filePath").getAsString();
            WXFileObject fileObject = new WXFileObject();
            // The file object's length limit uses MAX_FILE_SIZE_IMAGE, which has the same 10 MiB
            // value as MAX_FILE_SIZE_FILE.
            fileObject.setContentLengthLimit(MAX_FILE_SIZE_IMAGE);
            fileObject.setFilePath(filePath);
            req.message.mediaObject = fileObject;
            success = true;
        } catch (JsonParseException e) {
            LogException(e);
        }
        return success;
    }

    /**
     * Requires the keys "scene", "transaction" and "mediaType". req.message has to be created
     * first, because every later fill step writes into it.
     */
    private static boolean fillMessageReq(SendMessageToWX.Req req, JsonObject root) {
        if (root == null) {
            return false;
        }

        try {
            req.message = new WXMediaMessage();
            req.scene = root.get("scene").getAsInt();
            req.transaction = root.get("transaction").getAsString();
            if (!fillMessageBaseInfoOfReq(req, root)) {
                return false;
            }

            int mediaType = root.get("mediaType").getAsInt();
            // The media type picks a method by name, so a new type N needs a private static method
            // named fillMessageMediaObjectOfReq_mediaType_N taking (SendMessageToWX.Req, JsonObject). An
            // unknown type throws NoSuchMethodException, which is caught below and turns into
            // false.
            Method funcImpl = WeChatSDK.getInstance().getClass().getDeclaredMethod("fillMessageMediaObjectOfReq_mediaType_" + mediaType, SendMessageToWX.Req.class, JsonObject.class);
            funcImpl.setAccessible(true); // the target methods are private static
            // The receiver is null because the target methods are static. Whatever the handler
            // returns is unboxed as this method's result.
            return (Boolean) funcImpl.invoke(null, req, root);
        } catch (Exception e) {
            LogException(e);
            return false;
        }
    }

    /**
     * A missing "thumbImagePath" key fails the request. A path that is empty, absent or not
     * decodable only logs a warning and sends no thumbData.
     */
    private static boolean fillMessageThumbImageOfReq(SendMessageToWX.Req req, JsonObject root) {
        if (root == null) {
            return false;
        }

        try {
            String filePath = root.get("thumbImagePath").getAsString();
            Bitmap bitmap = getImage(filePath, maxFileSizeOfThumbImage);
            if (bitmap == null) {
                Log.w(TAG, "sendReq: fillMessageThumbImageOfReq thumb is null:" + filePath);
                return true;
            }
            // The bitmap was decoded by getImage just for this thumbnail, so recycling it after
            // encoding releases its pixels.
            req.message.thumbData = bitMapToByteArray(bitmap, true);
            return true;
        } catch (Exception e) {
            LogException(e);
        }

        return false;
    }

    /**
     * maxSize is a JPEG byte budget, not a pixel count. Returns null for a null or empty path or a
     * missing file, and decodeFile returns null for data it cannot decode.
     */
    public static Bitmap getImage(String filePath, int maxSize) {
        Bitmap bitmap = null;

        if (filePath == null || filePath.isEmpty()) {
            return bitmap;
        }

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return bitmap;
            }
        } catch (Exception e) {
            Log.e(TAG, "无法读取到图片" + e.getMessage());
            return bitmap;
        }

        if (isCompress) {
            bitmap = compressImage(BitmapFactory.decodeFile(filePath), maxSize);
        } else {
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        return bitmap;
    }

    public static final WeChatSDK getInstance() {
        return WeChatSDKSingletonHolder.INSTANCE;
    }

    public static int getWXAppSupportAPI() {
        return wx_api.getWXAppSupportAPI();
    }

    public static void initialize(Context context) {
        // The app id is passed as null here, so registerApp must be called afterwards to supply
        // it.
        wx_api = WXAPIFactory.createWXAPI(context, null);
    }

    public static boolean isWXAppInstalled() {
        Log.d("WechatSDK" ,"start check isWXAppInstalled");
        boolean wx_install = wx_api.isWXAppInstalled();
        Log.d("WechatSDK",String.format("is wechat installed:%b",wx_install));
        return wx_install;
    }

    public static boolean isWXAppSupportAPI() {
        // True only when the installed WeChat reports an API level at or above the one the SDK
        // requires for payment.
        return (getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT);
    }

    /**
     * Implemented in native code and called only from the GL-thread runnables below, with the
     * event type and the Gson JSON of the event object.
     */
    public static native void nativeOnReq(int type, String desc);

    public static native void nativeOnResp(int type, String desc);

    public static boolean openWXApp() {
        return wx_api.openWXApp();
    }

    public static boolean registerApp(String app_id) {
        return wx_api.registerApp(app_id);
    }

    /**
     * Requires "scope" and "state"; a missing key is caught and returns false. The result only
     * says whether the request was handed to WeChat.
     */
    private static boolean sendAuthReq(JsonObject root) {
        Log.i(TAG, "sendAuthReq");
        boolean success = false;
        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = root.get("scope").getAsString();
            req.state = root.get("state").getAsString();
            success = wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
        }

        return success;
    }

    private static boolean sendMessageReq(JsonObject root) {
        if (root == null) {
            return false;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        return fillMessageReq(req, root) ? wx_api.sendReq(req) : false;
    }

    /**
     * Launches the release build of the mini program named by "userName" at "path"; both keys are
     * required.
     */
    private static boolean sendMiniprogramPay(JsonObject root) {
        if (root == null) {
            return false;
        }

        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = root.get("userName").getAsString();
            req.path = root.get("path").getAsString();
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            return wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
        }
        return false;
    }

    /**
     * Expects a JSON object with an integer "type" equal to one of the ConstantsAPI command
     * constants, plus the keys its builder reads. Bad JSON, a non-object, or a missing "type"
     * returns false before dispatch, and an unknown type returns false after logging.
     */
    public static boolean sendReq(String msg) {

        Log.i(TAG, "sendReq: " + msg);

        JsonObject root = null;
        int type = 0;
        try {
            root = JsonParser.parseString(msg).getAsJsonObject();
            type = root.get("type").getAsInt();
        } catch (Exception e) {
            Log.i(TAG, "sendReq exeception...");
            LogException(e);
            return false;
        }

        boolean success = false;
        switch (type) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
                success = sendMessageReq(root);
                break;
            }

            case ConstantsAPI.COMMAND_SENDAUTH: {
                success = sendAuthReq(root);
                break;
            }

            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                success = sendWechatPayApp(root);
                break;
            }

            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM: {
                success = sendMiniprogramPay(root);
                break;
            }

            default: {
                Log.i(TAG, "sendReq: unknown type:" + type);
                break;
            }
        }

        return success;
    }

    /**
     * All seven payment fields are required as strings; if any is missing, the exception is caught
     * and the method returns false.
     */
    private static boolean sendWechatPayApp(JsonObject root) {
        if (root == null) {
            return false;
        }

        try {
            PayReq req = new PayReq();
            req.appId = root.get("appId").getAsString();
            req.partnerId = root.get("partnerId").getAsString();
            req.prepayId = root.get("prepayId").getAsString();
            req.packageValue = root.get("packageValue").getAsString();
            req.nonceStr = root.get("nonceStr").getAsString();
            req.timeStamp = root.get("timeStamp").getAsString();
            req.sign = root.get("sign").getAsString();

            return wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
        }
        return false;
    }

    public static boolean setMaxFileSizeOfImage(int maxSize) {
        // Accepts 1 up to the 10 MiB cap. On rejection the previous limit stays in force.
        if (maxSize <= 0 || maxSize > MAX_FILE_SIZE_IMAGE) {
            return false;
        }

        maxFileSizeOfImage = maxSize;
        return true;
    }

    public static boolean setMaxFileSizeOfThumbImage(int maxSize) {
        // Example: 64 * 1024 exceeds the 32K cap, so the call returns false and the thumbnail
        // budget is unchanged.
        if (maxSize <= 0 || maxSize > MAX_FILE_SIZE_THUMB_IMAGE) {
            return false;
        }

        maxFileSizeOfThumbImage = maxSize;
        return true;
    }

    public void WxShareLog()
    {
        final String logFolderName = "YHSSS";
        final String fileName = "YHSSS.zip";
        final String logDirPath;
        // Logs are read from the app-specific external "YHLog" directory when external storage is
        // mounted, and from files/YHLog/ in internal storage otherwise. Both paths end with a
        // separator, so the zip name can be appended directly.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logDirPath = AppActivity.getContext().getExternalFilesDir("YHLog").getPath() + File.separator;
        } else {
            logDirPath = AppActivity.getContext().getFilesDir().getAbsolutePath()+ File.separator +"YHLog"  + File.separator;
        }
        final String fileZipPath = logDirPath +fileName;

        // The zip has to be written before the share, because the file object below only points at
        // fileZipPath.
        ZipUtil.zip(logFolderName,fileName,logDirPath);

        WXFileObject fileObject = new WXFileObject();
        fileObject.setContentLengthLimit(MAX_FILE_SIZE_FILE);
        fileObject.setFilePath(fileZipPath);

        WXMediaMessage msg = new WXMediaMessage(fileObject);
        msg.title = fileName;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("file");
        req.message = msg;
        // The message goes to a chat session, and the boolean from sendReq is discarded.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        wx_api.sendReq(req);
    }

    /**
     * The WeChat handler activity passes incoming intents here. The SDK parses them and calls back
     * handler.onReq or handler.onResp.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return wx_api.handleIntent(intent, handler);
    }

    @Override
    public void onReq(final BaseReq req) {
        // always forward the event to native code on the GL thread
        Log.v(TAG, "onReq");
        // req is captured as final so the runnable can read it later on the GL thread. toJson uses
        // the runtime subclass, so subclass fields are serialized too.
        AppActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnReq(req.getType(), gson.toJson(req));
			}
        });
    }

    @Override
    public void onResp(final BaseResp resp) {
        // always forward the event to native code on the GL thread
        Log.v(TAG, "onReq");
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The callback reports the response type together with its full serialized fields,
                // such as error code and any auth or payment data the subclass carries.
                nativeOnResp(resp.getType(), gson.toJson(resp));
            }
        });
    }
}
