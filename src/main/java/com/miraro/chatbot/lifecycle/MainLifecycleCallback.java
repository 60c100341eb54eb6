/*
 * Works out at construction which game engine classes can be loaded, and records whether the app's
 * launcher activity has been created, all as static flags. The constructor stamps startTime and
 * probes two class names by reflection. onActivityCreated compares each created activity with the
 * target of the package's launch intent and calls markLauncherActivity on a match.
 * checkLaunchDelay offers a second, one-time route to the same flag, keyed on time since
 * construction. Since every field is static, a new instance resets startTime and runs the probes
 * again.
 */
package com.miraro.chatbot.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MainLifecycleCallback implements Application.ActivityLifecycleCallbacks {
  public static boolean isUnity = false;//虚拟机是否是Unity
  static boolean isCocos = false;//虚拟机是否是cocos2dx
  public static boolean launcherCreated = false;
  static boolean delayChecked = false;
  static long startTime = 0;

  public MainLifecycleCallback(){
      startTime = System.currentTimeMillis();
      Log.d("ChatSdk", "MainLifecycleCallback created.");

      try {
          Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");

          isUnity = true;

          Log.d("ChatSdk", "MainLifecycleCallback 构造函数。isUnity：" + isUnity);

          Log.d("ChatSdk", "MainLifecycleCallback 构造函数。类：" + clazz.getName() + ".父类：" + clazz.getSuperclass().getName());
      }catch (ClassNotFoundException e){

      }

      try {

          Class<?> clazz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");

          isCocos = true;

          Log.d("ChatSdk", "MainLifecycleCallback 构造函数。isCocos：" + isCocos);

          Log.d("ChatSdk", "MainLifecycleCallback 构造函数。类：" + clazz.getName() + ".父类：" + clazz.getSuperclass().getName());
      }catch (ClassNotFoundException e){
          // isCocos ends up false only when the Unity class loads and the Cocos class does not;
          // with neither class present it is still set to true.
          if (!isUnity) {
              isCocos = true;
          }

      }
  }

  @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

      String mainActivityClassName = "";
      String currentActivityClassName = "";

      Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
      if (intent != null && intent.getComponent() != null) {
          mainActivityClassName = intent.getComponent().getClassName();
      }

      if (activity != null) {
          currentActivityClassName = activity.getComponentName().getClassName();
      }

      // An empty launcher name also counts as a match, as when there is no launch intent or it has
      // no component.
      if (TextUtils.isEmpty(mainActivityClassName) || mainActivityClassName.equals(currentActivityClassName)){
          markLauncherActivity();
      }
      Log.d("ChatSdk", "消息回调 " + "onActivityCreated。当前Activity：" + currentActivityClassName + ".应用Lancer Activity：" + mainActivityClassName);

  }

  static void markLauncherActivity(){
      if (!launcherCreated) {
          launcherCreated = true;
      }
  }
  @Override
    public void onActivityStarted(Activity activity) {

    }

  @Override
    public void onActivityResumed(Activity activity) {

  }

  @Override
    public void onActivityPaused(Activity activity) {

  }

  @Override
    public void onActivityStopped(Activity activity) {

    }
  @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {


    }

  @Override
    public void onActivityDestroyed(Activity activity) {

  }

    public static void checkLaunchDelay(){
        // delayChecked limits the timing test to one run: a second call does nothing, even if the
        // first came before the 3000 ms had passed.
        if (!delayChecked) {
            delayChecked = true;

            if (System.currentTimeMillis() > startTime + 3000){
                markLauncherActivity();
            }
        }

    }
}
