/*
 * Receives the broadcasts behind the Cancel and Dismiss buttons of upload notifications. The
 * static factories build PendingIntents aimed back at this receiver, carrying the worker id,
 * notification tag and notification id as extras. onReceive reads them back to cancel the
 * WorkManager job and remove the notification. Tag and id together identify one notification, the
 * same pair UploadProgressNotification posts with.
 */
package io.seltatro.seltatro_client.file_sharing.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;

import java.util.Objects;
import java.util.UUID;

public class NotificationActionsHandler extends BroadcastReceiver {
    /**
     * Extra keys and action names shared by the factories and onReceive; both sides must use the
     * same values for the round trip to work.
     */
    static final String NOTIFICATION_TAG     = "notificationTag";
    static final String NOTIFICATION_ID      = "notificationId";
    static final String CANCEL_ACTION        = "io.seltatro.file_sharing.CANCEL_UPLOAD";
    static final String DISMISS_ACTION       = "io.seltatro.file_sharing.DISMISS_NOTIFICATION";
    static final String ACTION_TYPE_KEY      = "actionType";
    static final String WORKER_ID_KEY        = "workerId";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Cancel stops the work first, and the worker's onStopped then aborts the HTTP call. The
        // notification is removed here instead of being replaced by a failure notice.
        if (action != null && action.equals(CANCEL_ACTION)) {

            var workerUUID         = intent.getStringExtra(WORKER_ID_KEY);
            var notificationsGroup = intent.getStringExtra(NOTIFICATION_TAG);
            // A missing id extra defaults to 0.
            var notificationId     = intent.getIntExtra(NOTIFICATION_ID, 0);

            cancelUpload(context, workerUUID);
            dismissNotification(context, notificationsGroup, notificationId);
        }

        if (action != null && action.equals(DISMISS_ACTION)) {
            var notificationsGroup = intent.getStringExtra(NOTIFICATION_TAG);
            var notificationId     = intent.getIntExtra(NOTIFICATION_ID, 0);

            dismissNotification(context, notificationsGroup, notificationId);
        }
    }

    /**
     * The shown code uses this only for the in-progress notification; FLAG_IMMUTABLE stops holders
     * of the PendingIntent from altering its extras.
     */
    public static NotificationCompat.Action createCancelAction(Context context, UUID workerId, String notificationGroup, int notificationId) {
        var cancelIntent = new Intent(context, NotificationActionsHandler.class);
        cancelIntent.setAction(CANCEL_ACTION);
        cancelIntent.putExtra(WORKER_ID_KEY, workerId.toString());
        cancelIntent.putExtra(NOTIFICATION_TAG, notificationGroup);
        cancelIntent.putExtra(NOTIFICATION_ID, notificationId);
        // A request code per notification keeps the pending intents of parallel uploads apart
        var cancelPendingIntent = PendingIntent.getBroadcast(context, Objects.hashCode(notificationGroup), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel,
                "Cancel", cancelPendingIntent);
    }

    public static NotificationCompat.Action createDismissAction(Context context, String notificationGroup, int notificationId) {
        var dismissIntent = new Intent(context, NotificationActionsHandler.class);
        dismissIntent.setAction(DISMISS_ACTION);
        dismissIntent.putExtra(NOTIFICATION_TAG, notificationGroup);
        dismissIntent.putExtra(NOTIFICATION_ID, notificationId);
        // Uses the same request code as the cancel intent for the same notification, but the
        // different action makes Android treat the two PendingIntents as distinct, so neither
        // overwrites the other's extras.
        var dismissPendingIntent = PendingIntent.getBroadcast(context, Objects.hashCode(notificationGroup), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel,
                "Dismiss", dismissPendingIntent);
    }

    private void cancelUpload(Context context, String workerUUIDStr) {
        if (workerUUIDStr != null) {
            // UUID.fromString throws IllegalArgumentException on a malformed string;
            // createCancelAction writes this extra from a UUID.
            UUID workerUUID = UUID.fromString(workerUUIDStr);
            // Cancelling work that has already finished leaves it unchanged.
            WorkManager.getInstance(context).cancelWorkById(workerUUID);
        }
    }

    private void dismissNotification(Context context, String notificationGroup, int notificationId) {
        if (notificationGroup != null) {
            var notificationManager = context.getSystemService(NotificationManager.class);
            // Removes the notification posted under this tag and id; nothing happens if it is
            // already gone.
            notificationManager.cancel(notificationGroup, notificationId);
        }
    }
}
