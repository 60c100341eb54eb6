package com.miraro.chatbot.tasks;

import com.miraro.chatbot.entity.NetworkInfo2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the system ping against pingHost, parses the loss and rtt statistics, and then starts the
 * report tasks.
 */
public class PingRunner implements Runnable {

  // ===========================================================================
  // State Variables
  // ===========================================================================

  /** Ping process reference */
  private Process pingProcess;

  /** The host to ping */
  private String pingHost;

  /** Stdout reader for ping process */
  private BufferedReader stdoutReader;

  /** Interval between pings, in seconds */
  private int pingInterval = 1;

  /** Stderr reader for ping process */
  private BufferedReader stderrReader;

  /**
   * Sets the host to ping.
   *
   * @param host The host address.
   */
  public void setPingHost(String host) {
    pingHost = host;
  }

  /** Runs the ping operation. */
  @Override
  public void run() {
    // setPingHost must be called first. A null host makes the command end in "null".
    NetworkInfo2 networkInfo = new NetworkInfo2(pingHost);
    networkInfo.loadNetworkInfo();

    runPing(networkInfo);
  }

  /**
   * Builds the ping command string.
   *
   * @return The ping command.
   */
  private String buildPingCommand() {
    StringBuilder commandBuilder = new StringBuilder();
    commandBuilder.append(" -i ");
    commandBuilder.append(pingInterval);
    commandBuilder.append(" ");
    // Example: with host "h" the command is "ping -c 4  -i 1  -s 64 h".
    return "ping -c 4 " + commandBuilder.toString() + " -s 64" + " " + pingHost;
  }

  //
  // Runs ping and reads its output. The summary lines look like:
  // 1 packets transmitted, 1 received, 0% packet loss, time 1999ms
  // rtt min/avg/max/mdev = 0.258/0.258/0.258/0.000 ms
  // After the output is read, the result is reported by two tasks.
  //
  private void runPing(NetworkInfo2 pingResult) {
    try {
      pingProcess = Runtime.getRuntime().exec(buildPingCommand());
      InputStream stdoutStream = pingProcess.getInputStream();
      stdoutReader = new BufferedReader(new InputStreamReader(stdoutStream));
      stderrReader = new BufferedReader(new InputStreamReader(pingProcess.getErrorStream()));
      String line = "";
      while ((line = stdoutReader.readLine()) != null) {
        pingResult.appendDetailLog(line);
        if (line.contains("packet loss")) {
          // The count skips 10 characters past "received" (", 1 received, 0%" becomes "0"). A line
          // with no "%" throws and ends the parse.
          pingResult.packetLoss =
              line.substring(line.indexOf("received") + 10, line.indexOf("%"));
        }
        if (line.contains("min/avg/max/mdev")) {
          // Fixed offsets 21 and 23 locate the values after "= ", giving "0.258/0.258/0.258/0.000"
          // split into four values.
          String[] values =
              line.substring(line.indexOf(" ", 21) + 1, line.indexOf(" ", 23)).split("/");
          pingResult.minLatency = values[0];
          pingResult.avgLatency = values[1];
          pingResult.maxLatency = values[2];
          pingResult.latencyDiff = values[3];
        }
        // Sleeps once for each output line, so a run of N lines takes at least N seconds after
        // ping prints them.
        Thread.sleep(pingInterval * 1000);
      }
      // Stderr is read only after stdout reaches end of stream. A large error output could fill
      // the pipe first.
      while ((line = stderrReader.readLine()) != null) {
        pingResult.appendErrorLog(line);
      }
      // Both reports are skipped if any parse step above throws.
      new Thread(new PingReportTask(pingResult)).start();
      new Thread(new PingCallbackTask(pingResult)).start();
    } catch (Exception ie) {
      ie.printStackTrace();
    } finally {
      // destroy runs even after normal completion, and both readers are closed in every case.
      if (pingProcess != null) {
        pingProcess.destroy();
      }
      try {
        if (stdoutReader != null) {
          stdoutReader.close();
        }
        if (stderrReader != null) {
          stderrReader.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }
}
