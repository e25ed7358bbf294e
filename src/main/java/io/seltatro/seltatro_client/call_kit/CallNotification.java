/*
 * Posts the single incoming-call notification, with a full-screen intent, on a high-importance
 * channel that has no sound, and plays the ringtone itself. A fixed notification id means a new
 * call replaces the previous notification, and dismissCallNotification cancels it and stops the
 * shared RingtonePlayer. Each instance initializes the ringtone and creates the channel in its
 * constructor, and the static helper builds a fresh instance per notification. The auto-dismiss
 * timer is static, so it is shared across those instances.
 */
package io.seltatro.seltatro_client.call_kit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Timer;
import java.util.TimerTask;

public class CallNotification {
    CallNotification(Context context) {
        this.context = context;
        notificationManager = context.getSystemService(NotificationManager.class);
        ringtonePlayer.initializeRingtone(context);
        // The channel must exist before notify on Android 8 and later. Creating it again with the
        // same id keeps the existing channel.
        createNotificationChannel();
    }

    void showFullScreenNotification(Intent intent, String title, String text, Bitmap image) {
        var intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, a later call
        // with an equivalent intent updates the extras of the existing PendingIntent, and
        // FLAG_IMMUTABLE stops other apps from changing it.
        var intentPending =
                PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, intent, intentFlags);

        var builder = new Notification.Builder(context, CALL_NOTIFICATION_CHANNEL_ID);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Ongoing with no auto-cancel, so the user cannot swipe it away or clear it by tapping. It
        // lasts until cancel is called.
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        builder.setContentIntent(intentPending);
        // With high priority the full-screen intent can open the activity directly when the device
        // is locked; otherwise the system shows a heads-up notification.
        builder.setFullScreenIntent(intentPending, true);
        builder.setSmallIcon(R.drawable.ic_call_notification);
        // A null image simply leaves the notification without a large icon.
        builder.setLargeIcon(image);
        builder.setContentTitle(title);
        builder.setContentText(text);

        var notification = builder.build();
        notificationManager.notify(CALL_NOTIFICATION_ID, notification);
        ringtonePlayer.play();

        // Unlocked: the notification and ringtone are removed after 60 * 1000 = 60000 ms. Locked:
        // they stay until dismissCallNotification is called. An earlier call's pending removal is
        // dropped, so it can't end this call's notification and ringtone.
        if (dismissTimer != null) dismissTimer.cancel();
        if (!Utility.isPhoneLocked(context)) {
            dismissCallNotificationAfterDelay(60 * 1000);
        }
    }

    public static void showFullScreenNotification(
            Context context,
            Intent intent,
            String title,
            String text,
            Bitmap image)
    {
        new CallNotification(context).showFullScreenNotification(intent, title, text, image);
    }

    public static void dismissCallNotification(Context context) {
        var notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.cancel(CALL_NOTIFICATION_ID);
        RingtonePlayer.getInstance().stop();
    }

    private void createNotificationChannel() {
        var channel = new NotificationChannel(CALL_NOTIFICATION_CHANNEL_ID,
                CALL_NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setSound(null, null); // We play the ringtone on our own.
        notificationManager.createNotificationChannel(channel);
    }

    private void dismissCallNotificationAfterDelay(long delay) {
        // Each schedule gets a new Timer, whose reference showFullScreenNotification uses to
        // cancel it.
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, using the context captured when this instance was
                // built.
                dismissCallNotification(context);
            }
        }, delay);
    }

    private final NotificationManager notificationManager;
    private final RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
    private final Context context;
    // Static because each call builds a new CallNotification.
    private static Timer dismissTimer = null;

    private static final String CALL_NOTIFICATION_CHANNEL_ID = "incoming-calls";
    private static final String CALL_NOTIFICATION_CHANNEL_NAME = "Incoming Calls";
    private static final int CALL_NOTIFICATION_ID = 12321;
}
