/*
 * Turns a notification request carried in an Intent's extras into a system notification, but only
 * while the app is not in the foreground. The body is split into lines for an inbox-style expanded
 * view. Tapping the notification starts a service through a PendingIntent keyed by the
 * notification id. Any Throwable is caught and printed, so callers never see a failure.
 */
package com.miraro.chatbot.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miraro.chatbot.utils.ActivityUtils;

public class NotificationHelper {
	public NotificationHelper(){

	}
	public void showNotification(Context context, Intent intent){
		try {
			// In the foreground the request is logged and dropped, not queued for later.
			if (ActivityUtils.isAppInForeground(context)) {
				Log.i("elvaNotification", "fireNotificationNew return due to App is running in foreground");
			} else {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					boolean hasAction = extras.getBoolean("NOTIF_HAS_ACTION");
					// Bundle.getInt returns 0 for an absent key, so a missing icon id passes 0 to
					// setSmallIcon and a missing notification id becomes 0.
					int notifIconId = extras.getInt("NOTIF_ICON_RESOURCE");
					int notificationId = extras.getInt("com.miraro.notificationIdKey");
					String notifTitle = extras.getString("NOTIF_TITLE");
					String notifBody = extras.getString("NOTIF_BODY");
					Log.i("elvaNotification", "fireNotificationNew:"+notificationId+":"+notifIconId+":"+notifBody+":"+notifTitle);
					if (notifBody != null && notifTitle != null) {
						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						String[] lines = notifBody.split("\n");
						for (String line : lines) {
							// Blank lines are skipped only in the expanded view; the collapsed
							// text and ticker keep the full body. For example, "a\n\nb" adds two
							// lines, a and b.
							if (line.trim().length() > 0)
								inboxStyle.addLine(line);
						}
						inboxStyle.setSummaryText(notifTitle);
						NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
						notifBuilder
								.setSmallIcon(notifIconId)
								.setContentTitle(notifTitle)
								.setContentText(notifBody)
								.setAutoCancel(true)
								.setTicker(notifBody)
								.setPriority(Notification.PRIORITY_HIGH);
						Intent serviceIntent = new Intent();
						// The target service class and the activity name extra are set only when
						// the action flag is true.
						if (hasAction) {
							String activityClassName = extras.getString("com.miraro.mainActivityClassNameKey");
							serviceIntent.setClassName(context, "com.miraro.chatbot.LocalNotificationIntentService");
							serviceIntent.putExtra("com.miraro.mainActivityClassNameKey", activityClassName);
						}
						serviceIntent.setAction(Intent.ACTION_MAIN);
						serviceIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// Using notificationId as the request code gives one PendingIntent per id,
						// and FLAG_UPDATE_CURRENT replaces the extras of an existing one with the
						// same id instead of keeping the old ones.
						PendingIntent pendingIntent = PendingIntent
								.getService(context, notificationId,
										serviceIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						notifBuilder.setContentIntent(pendingIntent);
						notifBuilder.setStyle(inboxStyle);

						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						if (notificationManager != null) {
							Notification notification = notifBuilder.build();
							// Posting with an id already in use replaces the earlier notification
							// rather than adding a second one.
							notificationManager.notify(notificationId,
									notification);
						}
					} else {
						Log.e("elvaNotification", "notification body or title is null:"+notifTitle+":"+notifBody);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
