/*
 * Shows one upload's state as a system notification. A started notice carries a cancel button and
 * indeterminate progress; a finished or failed notice carries a dismiss button. Each call builds a
 * fresh notification and posts it with the worker's UUID as tag and a fixed id, so later calls
 * replace the earlier one while parallel uploads keep separate entries. The channel is registered
 * in the constructor, before anything is posted. When a profile is known, tapping the notification
 * opens a seltatro link for that profile and the first room.
 */
package io.seltatro.seltatro_client.file_sharing.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.nio.file.Paths;
import java.util.UUID;

class UploadProgressNotification {

    static final String CHANNEL_ID = "file-sharing";
    /**
     * The same for every upload; the tag, not this id, tells notifications apart.
     */
    static final int NOTIFICATION_ID = 100;

    final String[] filePaths;
    final long[] rooms;
    final String profile;
    final Context context;
    final UUID workerId;

    UploadProgressNotification(Context context, UUID workerId, String profile, long[] rooms, String[] filePaths) {
        this.context = context;
        this.workerId = workerId;
        this.profile = profile;
        this.rooms = rooms;
        this.filePaths = filePaths;

        // Registering a channel id that already exists does not create a second channel.
        createNotificationChannel();
    }

    void notifyStarted(int attempt, int maxAttempt) {
        // Ongoing keeps the user from swiping away a running upload, and the indeterminate bar
        // shows no known end.
        var builder = createNotificationBuilder(composeTitle(attempt, maxAttempt),
                composeContentText(),
                true,
                true);
        builder.addAction(createCancelUploadAction());

        if (profile != null) {
            builder.setContentIntent(createOpenUrlIntent());
        }

        notify(builder.build());
    }

    void notifyFinished() {
        // Passing false with a max of 0 removes the progress bar from the notification being
        // replaced.
        NotificationCompat.Builder builder = createNotificationBuilder("Upload finished",
                composeContentText(),
                false,
                false);
        builder.addAction(createDismissNotificationAction());

        if (profile != null) {
            builder.setContentIntent(createOpenUrlIntent());
        }

        notify(builder.build());
    }

    void notifyFailed(String eMessage) {
        String message;
        // Falls back to the file list when the exception carried no message.
        if (eMessage == null || eMessage.isEmpty()) {
            message = composeContentText();
        } else {
            message = eMessage;
        }
        NotificationCompat.Builder builder = createNotificationBuilder("Upload failed",
                message,
                false,
                false);
        builder.addAction(createDismissNotificationAction());

        notify(builder.build());
    }

    private String notificationTag() {
        return this.workerId.toString();
    }

    private void notify(Notification notification) {
        var notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.notify(notificationTag(), NOTIFICATION_ID, notification);
    }

    private NotificationCompat.Builder createNotificationBuilder(String title, String text, boolean ongoing, boolean indeterminate) {
        var builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(android.R.drawable.ic_menu_upload);
        builder.setOngoing(ongoing);
        builder.setOnlyAlertOnce(true);
        builder.setProgress(0, 0, indeterminate);

        return builder;
    }

    private String composeContentText() {
        StringBuilder message = new StringBuilder();
        // Joins the bare file names one per line; for example, "/t/a.jpg" and "/t/b.pdf" become
        // "a.jpg\nb.pdf". filePaths must be non-null.
        for (int i = 0; i != filePaths.length; ++i) {
            if (i > 0) {
                message.append("\n");
            }
            message.append(Paths.get(filePaths[i]).getFileName().toString());
        }

        return message.toString();
    }

    private String composeTitle(int attempt, int maxAttempt) {
        int totalFilesCount = filePaths.length;
        var title = totalFilesCount > 1 ? "Uploading " + totalFilesCount + " files" : "Uploading file";
        // The attempt count appears only on retries: 3 files on attempt 2 of 2 give "Uploading 3
        // files (2/2 attempt)", while the first attempt gives just "Uploading 3 files".
        if (attempt > 1) {
            title += " (" + attempt + "/" + maxAttempt + " attempt)";
        }
        return title;
    }

    private PendingIntent createOpenUrlIntent() {
        String url = "seltatro://command?action=login&profile=" + profile;
        if (rooms != null && rooms.length > 0) {
            url += "&room=" + rooms[0];
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // Request code 0 is shared, but PendingIntents with different URIs stay distinct, so
        // notifications for other profiles or rooms keep their own links.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationCompat.Action createCancelUploadAction() {
        return NotificationActionsHandler.createCancelAction(context, workerId, notificationTag(), NOTIFICATION_ID);
    }

    private NotificationCompat.Action createDismissNotificationAction() {
        return NotificationActionsHandler.createDismissAction(context, notificationTag(), NOTIFICATION_ID);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "File Sharing",
                NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        notificationManager.createNotificationChannel(channel);
    }
}
