/*
 * Stand-in for the game's native library (the cocos2d-x JS engine side): answers
 * WeChatSDK.nativeOnReq / nativeOnResp by recording the last type and JSON text in the static
 * fields nativeType / nativeDesc of the AppActivity stand-in. Built with gcc by the Maven build
 * into target/native/libcocos2djs.so, loaded by AppActivity's static initializer.
 */
#include <jni.h>

static void record(JNIEnv *env, jint type, jstring desc)
{
    /* FindClass inside a native method uses the loader of WeChatSDK, the one that loaded AppActivity */
    jclass app = (*env)->FindClass(env, "org/cocos2dx/javascript/AppActivity");
    if (app == NULL) {
        return;
    }
    (*env)->SetStaticObjectField(env, app, (*env)->GetStaticFieldID(env, app, "nativeDesc", "Ljava/lang/String;"), desc);
    (*env)->SetStaticIntField(env, app, (*env)->GetStaticFieldID(env, app, "nativeType", "I"), type);
}

JNIEXPORT void JNICALL Java_com_valvivia_sdk_wechat_WeChatSDK_nativeOnReq(JNIEnv *env, jclass cls, jint type, jstring desc)
{
    record(env, type, desc);
}

JNIEXPORT void JNICALL Java_com_valvivia_sdk_wechat_WeChatSDK_nativeOnResp(JNIEnv *env, jclass cls, jint type, jstring desc)
{
    record(env, type, desc);
}
