package com.miraro.chatbot.session;

import android.app.Activity;
import android.app.Application;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.files.DownloadDirs;
import com.miraro.chatbot.lifecycle.MainLifecycleCallback;
import com.miraro.chatbot.lifecycle.WebLauncher.UiCallback;
import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.entity.ChatMetadata;
import com.miraro.chatbot.entity.KeyValuePair;
import com.miraro.chatbot.network.SetVipTask;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.ConfigLoader;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Chat session singleton that stores SDK state */
public final class ChatSession {

  // ===========================================================================
  // Constants
  // ===========================================================================

  /** Singleton instance holder using inner static class */
  private static class SessionHolder {
    /**
     * Built once, on first access to SessionHolder, so the JVM's class-initialization lock makes
     * the creation thread-safe with no explicit locking.
     */
    private static final ChatSession instance = new ChatSession();
  }

  // ===========================================================================
  // State Variables
  // ===========================================================================

  public static String defaultText = "";

  public int retryCount;

  public boolean connected;

  public boolean pingEnabled;

  public boolean busy;

  private ChatListener chatListener;

  private UiCallback uiCallback;

  private int unreadCount;

  private boolean vipMode;

  private boolean faqReady;

  private boolean chatOpened;

  private boolean initFinished;

  private ChatMetadata chatMetadata;

  private KeyValuePair deviceIds;

  private com.miraro.chatbot.entity.ChatSession config;

  private Application lifecycleHost;

  public String appLanguage;

  private String chatUrl;

  private String mqttUrl;

  private String faqLanguage;

  private String faqKey;

  private String userId;

  public boolean ready;

  public boolean faqTaskIdle;

  public boolean faq1TaskIdle;

  public boolean faq2TaskIdle;

  // ===========================================================================
  // Constructor
  // ===========================================================================

  private ChatSession() {
    // Every string starts as "" rather than null, and these holders are created once, so getters
    // never return null before init runs.
    chatMetadata = new ChatMetadata();
    deviceIds = new KeyValuePair();
    config = new com.miraro.chatbot.entity.ChatSession();
    appLanguage = "";
    chatUrl = "";
    mqttUrl = "";
    faqLanguage = "";
    faqKey = "";
    userId = "";
    // The three idle flags start true. Each FAQ task clears its own flag only while it is saving a
    // list, and resets it in its finally block.
    ready = true;
    faqTaskIdle = true;
    faq1TaskIdle = true;
    faq2TaskIdle = true;
  }

  // ===========================================================================
  // Getters
  // ===========================================================================

  /**
   * Gets the singleton instance.
   *
   * @return The ChatSession singleton.
   */
  public static ChatSession getInstance() {
    // The first call loads SessionHolder and builds the instance. Later calls return that same
    // object.
    return SessionHolder.instance;
  }

  /**
   * Gets the FAQ configuration store.
   *
   * @return The KeyValuePair store.
   */
  public KeyValuePair getDeviceIds() {
    return deviceIds;
  }

  /**
   * Checks if VIP mode is enabled.
   *
   * @return True if VIP mode.
   */
  public boolean isVipMode() {
    return vipMode;
  }

  /**
   * Gets the unread message count.
   *
   * @return The unread count.
   */
  public int getUnreadCount() {
    return unreadCount;
  }

  /**
   * Gets the chat listener.
   *
   * @return The ChatListener.
   */
  public ChatListener getChatListener() {
    return chatListener;
  }

  /**
   * Gets the host session configuration.
   *
   * @return The config.
   */
  public com.miraro.chatbot.entity.ChatSession getHostConfig() {
    return config;
  }

  /**
   * Gets the chat settings.
   *
   * @return The settings.
   */
  public ChatMetadata getSettings() {
    return chatMetadata;
  }

  /**
   * Gets the chat URL.
   *
   * @return The URL.
   */
  public String getChatUrl() {
    return chatUrl;
  }

  // ===========================================================================
  // Setters
  // ===========================================================================

  /**
   * Sets VIP mode state.
   *
   * @param vipMode VIP mode state.
   */
  public void setVipMode(boolean vipMode) {
    this.vipMode = vipMode;
  }

  /**
   * Sets the unread count.
   *
   * @param unreadCount The count.
   */
  public void setUnreadCount(int unreadCount) {
    this.unreadCount = unreadCount;
  }

  /**
   * Sets the chat listener.
   *
   * @param listener The listener.
   */
  public void setChatListener(ChatListener listener) {
    this.chatListener = listener;
  }

  /**
   * Sets the app ID.
   *
   * @param appId The app ID.
   */
  public void setAppId(String appId) {
    // Writes the same host-config field that init sets from "appId", so whichever call runs last
    // wins.
    getHostConfig().setAppId(appId);
  }

  /**
   * Sets the device token.
   *
   * @param token The token.
   */
  public void setDeviceToken(String token) {
    getHostConfig().setDeviceToken(token);
  }

  /**
   * Sets whether chat is opened.
   *
   * @param opened True if opened.
   */
  public void setChatOpened(boolean opened) {
    this.chatOpened = opened;
  }

  /**
   * Sets FAQ ready state.
   *
   * @param ready True if ready.
   */
  public void setFaqReady(boolean ready) {
    this.faqReady = ready;
  }

  /**
   * Adds to unread count.
   *
   * @param count Count to add.
   */
  public void addUnreadCount(int count) {
    // No bounds check is made, so a negative count lowers the total and can take it below zero.
    unreadCount += count;
  }

  // ===========================================================================
  // Public Methods
  // ===========================================================================

  /**
   * Initializes the chat session.
   *
   * @param activity The parent activity.
   * @param args Configuration map.
   */
  public void init(Activity activity, Map<String, String> args) {
    // Keys that are absent give null, and that null is passed on to the host config as it is.
    String appSecret = args.get("appSecret");
    String domain = args.get("domain");
    String appId = args.get("appId");
    String hostPackageName = args.get("hostPackageName");
    String hostAppVersion = args.get("hostAppVersion");
    String hostApplicationName = args.get("hostApplicationName");
    getHostConfig().setAppKey(appSecret);
    getHostConfig().setDomain(domain);
    getHostConfig().setAppId(appId);
    getHostConfig().setHostAppName(hostApplicationName);
    getHostConfig().setHostAppVersion(hostAppVersion);
    getHostConfig().setHostPackageName(hostPackageName);
    // With a null activity only the host config is filled in. Settings are not loaded and the
    // remote config is not fetched.
    if (activity != null) {
      ActivityHolder.setActivity(activity);
      if (lifecycleHost != activity.getApplication()) {
        lifecycleHost = activity.getApplication();
        lifecycleHost.registerActivityLifecycleCallbacks(new MainLifecycleCallback());
      }
      ChatSettings settings = ChatSettings.getInstance();
      try {
        // initDataDir must run before getUuid so the FAQ store receives the persisted key. A failure here
        // is printed and does not stop loadRemoteConfig.
        settings.initDataDir();
        getDeviceIds().setDeviceId(settings.getUuid());
        // A blank appId is not persisted, so the previously saved one is kept.
        if (!ChatUtils.isBlank(appId)) {
          settings.saveAppId(appId);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      loadRemoteConfig();
    }
  }

  /**
   * Builds a tag string from metadata.
   *
   * @param metadata The metadata map.
   * @return Comma-separated lower-case tags, or an empty string.
   */
  public String buildTagString(HashMap metadata) {
    // This map is created and then discarded.
    new HashMap<>();
    if (metadata == null) {
      return "";
    }
    // When both keys are present, "hs-custom-metadata" takes precedence over
    // "elva-custom-metadata".
    HashMap hsMetadata = (HashMap) metadata.get("hs-custom-metadata");
    HashMap customMetadata = (HashMap) metadata.get("elva-custom-metadata");
    if (hsMetadata != null) {
      customMetadata = hsMetadata;
    }
    if (customMetadata != null) {
      ArrayList hsTags = (ArrayList) customMetadata.get("hs-tags");
      ArrayList tags = (ArrayList) customMetadata.get("elva-tags");
      // "elva-tags" is used first. An empty or missing list falls back to "hs-tags".
      if (tags == null || tags.size() == 0) {
        tags = hsTags;
      }
      if (tags != null && tags.size() > 0) {
        // The list must hold only Strings, or toArray throws ArrayStoreException.
        String[] tagArray = (String[]) tags.toArray(new String[tags.size()]);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tagArray.length; i++) {
          if (i > 0) {
            builder.append(",");
          }
          // Example: ["VIP","Pay"] gives "vip,pay".
          builder.append(tagArray[i].toLowerCase(Locale.ROOT));
        }
        return builder.toString();
      }
    }
    return "";
  }

  /**
   * Starts the session.
   */
  public void startSession() {
    // A UI callback, when one is set, is told first.
    if (uiCallback != null) {
      uiCallback.onStart();
    }
    initFinished = true;
    verifyUrl();
  }

  /**
   * Loads remote configuration asynchronously.
   */
  private void loadRemoteConfig() {
    // The MQTT clients are dropped before the new config is fetched, and initFinished is reset, so
    // callers see the session as not started until startSession runs.
    TimerManager.getInstance().disconnectAll();
    System.out.println("Elva init------");
    initFinished = false;
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // The advertising id is loaded off the main thread. The store value stays
                  // unchanged if loading throws.
                  String advertisingId =
                      ConfigLoader.getInstance(ActivityHolder.getActivity()).loadAdvertisingId();
                  ChatSession.this.getDeviceIds().setAdvertisingId(advertisingId);
                } catch (Exception exception) {
                  exception.printStackTrace();
                }
              }
            })
        .start();
  }

  /**
   * Sends initialization request.
   */
  public void sendInitRequest() {
    if (ActivityHolder.getActivity() != null) {
      File externalFilesDir = ActivityHolder.getActivity().getExternalFilesDir(null);
      if (externalFilesDir != null) {
        // Example: with chat ID "42", the path is "<externalFiles>/AIHlepSDK/DownloadFiles/42/".
        // The chat ID must be set before this call.
        String downloadPath =
            externalFilesDir.toString()
                + "/AIHlepSDK/DownloadFiles/"
                + getInstance().getHostConfig().getAppId()
                + "/";
        getHostConfig().setDownloadPath(downloadPath);
        DownloadDirs.prepare();
      } else {
        // An empty path marks external storage as unavailable.
        getHostConfig().setDownloadPath("");
      }
      TimerManager.getInstance().startBackgroundTask(ActivityHolder.getActivity());
    } else {
      System.out.println("Elva sendInitRequest currentActivity null ----");
    }
  }

  /**
   * Starts the TimerManager's feedback task.
   */
  public void startFaqSync() {
    TimerManager.getInstance().startFeedbackTask();
  }

  /**
   * Starts a SetVipTask with the given values and the app ID.
   *
   * @param name User name.
   * @param email User email.
   * @param phone User phone.
   */
  public void setVip(String name, String email, String phone) {
    // A blank app ID skips the request entirely, so no VIP task runs.
    String appId = getInstance().getHostConfig().getAppId();
    if (!ChatUtils.isBlank(appId)) {
      new Thread(new SetVipTask(name, email, phone, appId)).start();
    } else {
      System.out.println("Elva setVIP appid null");
    }
  }

  /**
   * Passes the text to the chat settings.
   *
   * @param text The text.
   */
  public void sendText(String text) {
    ChatSettings.getInstance().setUserLanguage(text);
  }

  /**
   * Normalizes metadata map: merges the tag lists into a lower-case "hs-tags" string and
   * stores the custom metadata as JSON under "hs-custom-metadata".
   *
   * @param metadata Input metadata.
   * @return Normalized metadata.
   */
  public HashMap normalizeMetadata(HashMap metadata) {
    // A null input returns a new empty map. Otherwise the caller's map and its custom metadata map
    // are changed in place.
    HashMap emptyMap = new HashMap<>();
    if (metadata == null) {
      metadata = emptyMap;
    } else {
      HashMap hsMetadata = (HashMap) metadata.get("hs-custom-metadata");
      HashMap customMetadata = (HashMap) metadata.get("elva-custom-metadata");
      if (hsMetadata != null) {
        customMetadata = hsMetadata;
      }
      if (customMetadata != null) {
        ArrayList hsTags = (ArrayList) customMetadata.get("hs-tags");
        ArrayList tags = (ArrayList) customMetadata.get("elva-tags");
        if (tags == null || tags.size() == 0) {
          tags = hsTags;
        }
        if (tags != null && tags.size() > 0) {
          String[] tagArray = (String[]) tags.toArray(new String[tags.size()]);
          StringBuilder builder = new StringBuilder();
          for (int i = 0; i < tagArray.length; i++) {
            if (i > 0) {
              builder.append(",");
            }
            builder.append(tagArray[i].toLowerCase(Locale.ROOT));
          }
          // The tag list is replaced by one lower-case comma string, using the same rules as
          // buildTagString.
          customMetadata.put("hs-tags", builder.toString());
        }
        // The custom map is wrapped as JSON even when it contains no tags.
        metadata.put("hs-custom-metadata", new JSONObject(customMetadata));
      }
    }
    return metadata;
  }

  private void verifyUrl() {
    if (MainLifecycleCallback.launcherCreated && !ChatUtils.isBlank(mqttUrl)) {}
  }

  /**
   * Gets initialization state.
   *
   * @return True if initialized.
   */
  public boolean isInitFinished() {
    return initFinished;
  }

  /**
   * Gets FAQ ready state.
   *
   * @return True if FAQ is ready.
   */
  public boolean isFaqReady() {
    return faqReady;
  }

  /**
   * Checks if chat is opened.
   *
   * @return True if chat is opened.
   */
  public boolean isChatOpened() {
    return chatOpened;
  }
}
