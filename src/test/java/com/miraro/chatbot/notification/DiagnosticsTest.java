/*
 * Two tests. The first posts notifications through NotificationHelper while this process is
 * registered with the activity manager shadow. It checks that one is posted at foreground
 * importance and that none is posted once the hidden processState field is changed. The second
 * runs PingRunner on its own thread and reads the command line of the ping child process it
 * starts, while that process is still alive.
 */
package com.miraro.chatbot.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.TestHost;
import com.miraro.chatbot.tasks.PingRunner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notifications only in the background, and the ping diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Fills the extras that showNotification reads: title, body with blank lines, icon resource
     * and the notification id used to look the result up.
     */
    private static Intent notification(int id) {
        Intent intent = new Intent();
        intent.putExtra("NOTIF_TITLE", "Support");
        intent.putExtra("NOTIF_BODY", "An agent answered\n\nOpen the chat");
        intent.putExtra("NOTIF_ICON_RESOURCE", android.R.drawable.ic_dialog_info);
        intent.putExtra("com.miraro.notificationIdKey", id);
        return intent;
    }

    @Test
    public void aNotificationIsPostedOnlyWhileTheAppIsInTheBackground() throws Exception {
        Activity activity = TestHost.init("app1");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[0]);
        // With foreground importance and the default processState, the notification with id 7 is
        // posted.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        new NotificationHelper().showNotification(activity, notification(7));
        Notification posted = shadowOf(manager).getNotification(7);
        assertNotNull(posted);
        assertEquals("Support", shadowOf(posted).getContentTitle());

        // processState has no public setter, so it is set through reflection; with it at 2, no
        // notification with id 8 is posted.
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(process, 2);
        new NotificationHelper().showNotification(activity, notification(8));
        assertNull(shadowOf(manager).getNotification(8));
    }

    @Test
    public void theSystemPingRunsForTheReport() throws Exception {
        TestHost.init("app1");
        PingRunner runner = new PingRunner();
        runner.setPingHost("127.0.0.1");
        Thread ping = new Thread(runner);
        ping.start();
        String command = "";
        // Polls every 10 ms until a child process whose command line contains "ping" appears or
        // the runner thread ends, so the command is read before the process exits.
        while (command.isEmpty() && ping.isAlive()) {
            ping.join(10);
            command = ProcessHandle.current().children().map(p -> p.info().commandLine().orElse(""))
                    .filter(line -> line.contains("ping")).findFirst().orElse("");
        }
        // Four packets at a one-second interval with a 64-byte payload, aimed at the host set on
        // the runner.
        assertTrue(command, command.endsWith(" -c 4 -i 1 -s 64 127.0.0.1"));
        // Four one-second pings finish well within the 20-second wait, after which the thread must
        // have ended.
        ping.join(20000);
        assertFalse(ping.isAlive());
    }
}
