package com.miraro.chatbot.tasks;

import com.miraro.chatbot.entity.NetworkInfo2;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.HttpRequest;
import com.miraro.chatbot.utils.LogBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds form parameters from a ping result for a report URL.
 */
public class PingReportTask implements Runnable {

  // ===========================================================================
  // State Variables
  // ===========================================================================

  /** Ping result */
  private NetworkInfo2 pingResult;

  // ===========================================================================
  // Constructor
  // ===========================================================================

  /**
   * Constructs a PingReportTask.
   *
   * @param pingResult The NetworkInfo2 object containing ping results.
   */
  public PingReportTask(NetworkInfo2 pingResult) {
    this.pingResult = pingResult;
    // The ids are loaded again here. The result object is shared with PingCallbackTask, which
    // also loads them.
    this.pingResult.loadIds();
  }

  // ===========================================================================
  // Public Methods
  // ===========================================================================

  /** Runs the task: Sends ping report if a report URL is set. */
  @Override
  public void run() {
    LogBuffer.getInstance().println("Elva SendPingTask begin");
    try {
      if (pingResult != null) {
        Map<String, String> params = new HashMap<>();
        // Values may be null when ping output was not parsed. The map accepts nulls.
        params.put("clientip", pingResult.clientIp);
        params.put("clientip1", pingResult.clientIpAlt);
        params.put("avgtime", pingResult.avgLatency);
        params.put("maxtime", pingResult.maxLatency);
        params.put("mdevtime", pingResult.latencyDiff);
        params.put("mintime", pingResult.minLatency);
        params.put("pingresult", pingResult.detailLog);
        params.put("pingresult_errors", pingResult.errorLog);
        params.put("packet_loss_rate", pingResult.packetLoss);
        params.put("mnc", pingResult.mnc);
        params.put("mnc_name", pingResult.mncName);
        params.put("networktype", pingResult.networkType);
        params.put("hostip", pingResult.host);
        params.put("wifi", pingResult.wifi);
        params.put("wifi_name", pingResult.wifiName);
        params.put("wifi_gateway_mac", pingResult.apn);
        params.put("appid", ChatSession.getInstance().getHostConfig().getAppId());
        // The "uid" field is filled from accountId and "deviceid" from deviceId.
        params.put("uid", pingResult.accountId);
        params.put("deviceid", pingResult.deviceId);

        LogBuffer.getInstance().println("Elva SendPingTask run begin process.");
        reportPing(params);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  // ===========================================================================
  // Private Methods
  // ===========================================================================

  /**
   * Reports ping to the report URL, which is empty, so nothing is sent.
   *
   * @param params The ping params.
   */
  private void reportPing(Map<String, String> params) {
    // The URL is a constant empty string, so this returns and the request below never runs.
    if (ChatUtils.isBlank("")) {
      return;
    }
    HttpRequest request = new HttpRequest("");
    request.writeForm(params);
    String responseStr = request.readResponse();
    if (!ChatUtils.isBlank(responseStr)) {
      LogBuffer.getInstance().println("Elva SendPingTask responseStr:" + responseStr);
    }
  }
}
