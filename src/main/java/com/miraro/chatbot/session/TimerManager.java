package com.miraro.chatbot.session;

import android.content.Context;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.net.task.FcmTokenTask;
import com.miraro.chatbot.network.InitRequestTask;
import com.miraro.chatbot.network.InitTask;
import com.miraro.chatbot.network.MessageSender;
import com.miraro.chatbot.network.UsiStateFetcher;

import java.util.Timer;

public final class TimerManager {

  // ===========================================================================
  // Constants
  // ===========================================================================

  /** Singleton instance holder using inner static class */
  private static class ManagerHolder {
    /**
     * Lazy holder: the instance is built once, in a thread-safe way, on first use.
     */
    private static final TimerManager instance = new TimerManager();
  }

  // ===========================================================================
  // State Variables
  // ===========================================================================

  private Timer timer;

  // ===========================================================================
  // Constructor
  // ===========================================================================

  private TimerManager() {}

  // ===========================================================================
  // Getters
  // ===========================================================================

  /**
   * Gets the singleton instance.
   *
   * @return The TimerManager singleton.
   */
  public static TimerManager getInstance() {
    return ManagerHolder.instance;
  }

  // ===========================================================================
  // Public Methods
  // ===========================================================================

  /**
   * Starts an InitRequestTask, replacing the current timer.
   *
   * @param context The application context.
   */
  public void startBackgroundTask(Context context) {
    // Both clients must be uninitialized to refuse. If either one is initialized, the task is
    // started.
    if (!MqttClient.getInstance().isInitialized() && !MqttManager.getInstance().isInitialized()) {
      System.out.println("Elva init not finished !!!----");
    } else {
      // The old timer is cancelled before it is replaced, so its scheduled work stops. The new
      // timer is not passed to InitRequestTask, unlike the one in startTimerTask.
      if (timer != null) {
        timer.cancel();
      }
      timer = new Timer();
      InitRequestTask task = new InitRequestTask(context);
      new Thread(task, "\u7a97\u53e3\u4e00").start();
    }
  }

  /**
   * Starts InitTask with a new timer.
   *
   * @param context The application context.
   */
  public void startTimerTask(Context context) {
    if (!MqttClient.getInstance().isInitialized() && !MqttManager.getInstance().isInitialized()) {
      System.out.println("Elva init not finished !!!----");
    } else {
      if (timer != null) {
        timer.cancel();
      }
      timer = new Timer();
      // InitTask receives the new timer. A later start call cancels it.
      InitTask task = new InitTask(context, timer);
      new Thread(task, "\u7a97\u53e3\u4e00").start();
    }
  }

  /**
   * Starts a UsiStateFetcher if a client is initialized.
   *
   * @param usiState The USI state string.
   */
  public void sendMessageTask(String usiState) {
    // Runs only when at least one client is initialized. Otherwise the request is dropped without
    // logging.
    if (MqttClient.getInstance().isInitialized() || MqttManager.getInstance().isInitialized()) {
      UsiStateFetcher task = new UsiStateFetcher(usiState);
      new Thread(task, "\u7a97\u53e3\u4e00").start();
    }
  }

  /**
   * Starts a callback task for message sending.
   *
   * @param command The command to send.
   */
  public void startCallbackTask(BaseCommand command) {
    // No initialization check is made here, unlike the other starters.
    MessageSender task = new MessageSender(command);
    new Thread(task, "\u7a97\u53e3\u4e00").start();
  }

  /** Starts the feedback data sending task. */
  public void startFeedbackTask() {
    if (!MqttClient.getInstance().isInitialized() && !MqttManager.getInstance().isInitialized()) {
      System.out.println("Elva init not finished !!!----");
    } else {
      FcmTokenTask task = new FcmTokenTask();
      // This thread's name differs from the name used by the other tasks.
      new Thread(task, "\u7a97\u53e3\u4e8c").start();
    }
  }

  /** Disconnects both MQTT clients. */
  public void disconnectAll() {
    // Both clients are disconnected whichever one is in use.
    MqttClient.getInstance().disconnect();
    MqttManager.getInstance().disconnect();
  }
}
