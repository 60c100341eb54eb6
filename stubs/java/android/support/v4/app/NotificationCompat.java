/*
 * Each call goes straight to the platform's Notification.Builder and InboxStyle, so it needs an
 * API level that has them, unlike the support library, which also works on older levels lacking
 * these classes.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification builder, over the platform's
 * {@link Notification.Builder} and {@link Notification.InboxStyle}.
 */
public class NotificationCompat {

    public static class InboxStyle {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setStyle(InboxStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
