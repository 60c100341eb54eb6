package com.miraro.chatbot.tasks;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.entity.NetworkInfo2;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.utils.LogBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON summary of a ping result for a callback URL.
 */
public class PingCallbackTask implements Runnable {

  // ===========================================================================
  // State Variables
  // ===========================================================================

  /** Ping result */
  private NetworkInfo2 pingResult;

  // ===========================================================================
  // Constructor
  // ===========================================================================

  /**
   * Constructs a PingCallbackTask.
   *
   * @param pingResult The NetworkInfo2 object containing ping results.
   */
  public PingCallbackTask(NetworkInfo2 pingResult) {
    this.pingResult = pingResult;
    // The ids are loaded on the constructing thread, before the task runs.
    this.pingResult.loadIds();
  }

  // ===========================================================================
  // Public Methods
  // ===========================================================================

  /** Runs the task: Sends ping callback data if a callback URL is set. */
  @Override
  public void run() {
    LogBuffer.getInstance().println("Elva SendPingCallbackTask begin");
    try {
      if (pingResult != null) {
        JSONObject json = new JSONObject();
        json.put("servername", pingResult.host);
        json.put("pingmax", pingResult.maxLatency);
        json.put("pingmin", pingResult.minLatency);
        json.put("pingavg", pingResult.avgLatency);
        json.put("pingmdev", pingResult.latencyDiff);
        // Fields that were never parsed may be null, and JSONObject.put drops a key whose value is
        // null.
        json.put("loss", pingResult.packetLoss);

        LogBuffer.getInstance().println("Elva SendPingCallbackTask run begin process.");
        reportPingResult(json);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // ===========================================================================
  // Private Methods
  // ===========================================================================

  /**
   * Reports ping result to the callback URL, which is empty, so nothing is sent.
   *
   * @param json The ping result JSON.
   */
  private void reportPingResult(JSONObject json) throws JSONException {
    // The URL is a constant empty string, so this always returns and nothing below runs.
    if (ChatUtils.isBlank("")) {
      return;
    }
    HttpRequest request = new HttpRequest("");
    // The timestamp is added only on the send path, and is stored along with the saved result.
    json.put("timetick", System.currentTimeMillis());
    ChatSettings.getInstance().savePingResult(pingResult.host, json.toString());
    request.postJson(json);
    String responseStr = request.readResponse();
    if (!ChatUtils.isBlank(responseStr)) {
      LogBuffer.getInstance().println("Elva SendPingCallbackTask responseStr:" + responseStr);
    }
  }
}
