/*
 * Runs one shared Android foreground service for several independent clients, each identified by a
 * foreground service type. Static helpers put a command and a type into an intent and deliver it
 * with startService. onStartCommand filters the intent, and processCommand keeps a per-type
 * reference count in counters. The first start of a type calls startForeground with the union of
 * all active types, while the last stop of the last type or a destroy command stops the service.
 * Removing the app task also stops it.
 */
package com.alveza.devkit.qtaux.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import java.util.Map;
import java.util.TreeMap;

public class ForegroundService extends Service {
    private static final String SERVICE_TYPE_KEY = "service-type";
    private static final String COMMAND_KEY = "command";
    private static final String START_COMMAND = "start";
    private static final String STOP_COMMAND = "stop";
    private static final String DESTROY_COMMAND = "destroy";
    private static final String NOTIFICATION_TITLE_TEXT_KEY = "notification-title-text";
    private static final String NOTIFICATION_CONTENT_TEXT_KEY = "notification-content-text";
    private static final String NOTIFICATION_CHANNEL_ID = "service_notifications_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Service Notifications";
    private static final int NOTIFICATION_ID = 7878;
    private final String TAG = "ForegroundService";
    /**
     * Per-type start count. A key exists only while its count is above zero, so an empty map means
     * no client holds the service.
     */
    private final Map<Integer, Integer> counters;

    public ForegroundService() {
        counters = new TreeMap<>();
    }

    public static void startService(Context context, int serviceType,
                                    String notificationTitleText,
                                    String notificationContentText) {
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        serviceIntent.putExtra(COMMAND_KEY, START_COMMAND);
        serviceIntent.putExtra(SERVICE_TYPE_KEY, serviceType);
        serviceIntent.putExtra(NOTIFICATION_TITLE_TEXT_KEY, notificationTitleText);
        serviceIntent.putExtra(NOTIFICATION_CONTENT_TEXT_KEY, notificationContentText);
        // Delivered with a plain startService rather than startForegroundService, so the service
        // promotes itself inside onStartCommand.
        context.startService(serviceIntent);
    }

    public static void stopService(Context context, int serviceType) {
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        serviceIntent.putExtra(COMMAND_KEY, STOP_COMMAND);
        serviceIntent.putExtra(SERVICE_TYPE_KEY, serviceType);
        context.startService(serviceIntent);
    }

    public static void destroyService(Context context) {
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        serviceIntent.putExtra(COMMAND_KEY, DESTROY_COMMAND);
        context.startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getStringExtra(COMMAND_KEY);
        int serviceType = intent.getIntExtra(SERVICE_TYPE_KEY, 0);
        String notificationTitleText = intent.getStringExtra(NOTIFICATION_TITLE_TEXT_KEY);
        String notificationContentText = intent.getStringExtra(NOTIFICATION_CONTENT_TEXT_KEY);
        // Intents with no command, or with a type rejected by isServiceTypeSupported, are ignored
        // and leave the counters unchanged. Destroy carries no type and applies to every type.
        if (command != null && (isServiceTypeSupported(serviceType) || command.equals(DESTROY_COMMAND))) {
            processCommand(command, serviceType, notificationTitleText, notificationContentText);
        }
        // START_NOT_STICKY means the system does not recreate the service if the process is
        // killed, so counters are not restored.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away stops the service whatever counts are outstanding.
        destroyService();
    }

    private void processCommand(String command, int serviceType,
                                String notificationTitleText,
                                String notificationContentText) {
        switch (command) {
            case START_COMMAND: {
                // Example: two starts of the microphone type move its count from 0 to 1, which
                // runs startForeground, then from 1 to 2, which makes no call. Two stops bring it
                // back to 0, remove the key and, if no other type is held, stop the service.
                int counter = counters.getOrDefault(serviceType, 0);
                if (counter == 0) {
                    startForeground(serviceType, notificationTitleText, notificationContentText);
                }
                counters.put(serviceType, counter + 1);
                break;
            }
            case STOP_COMMAND: {
                int counter = counters.getOrDefault(serviceType, 0);
                // A stop for a type that was never started, or is already at zero, is ignored.
                if (counter > 0) {
                    --counter;
                    if (counter == 0) {
                        counters.remove(serviceType);
                        if (counters.isEmpty()) {
                            destroyService();
                        }
                    } else {
                        // Stopping one type while others stay active only changes the count, and
                        // startForeground is not called again.
                        counters.put(serviceType, counter);
                    }
                }
                break;
            }
            case DESTROY_COMMAND: {
                destroyService();
                break;
            }
        }
    }

    private void destroyService() {
        // Passing true removes the ongoing notification as the service leaves the foreground
        // state.
        stopForeground(true);
        stopSelf();
    }

    private void startForeground(int serviceType,
                                 String notificationTitleText,
                                 String notificationContentText) {
        Notification notification = createNotification(serviceType, notificationTitleText,
                notificationContentText);
        // counters does not yet hold the new type here, so the loop adds the types that were
        // already active. Example: with microphone active and media playback starting, the call
        // gets MICROPHONE | MEDIA_PLAYBACK, so the earlier type stays declared.
        int startForegroundServiceType = serviceType;
        for (Integer type : counters.keySet()) {
                startForegroundServiceType |= type;
        }
        // The same notification id is reused, so each call replaces the one notification shown.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, startForegroundServiceType);
    }

    private Notification createNotification(int serviceType,
                                            String notificationTitleText,
                                            String notificationContentText) {
        createNotificationChannel();
        // The channel is created on every build; creating an existing channel id again keeps its
        // importance and user settings.
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        // Önemli: Tıklamada uygulamayı tekrar öne getir
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing activity instance and delivers
            // the intent to its onNewIntent instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12, and UPDATE_CURRENT
            // refreshes the extras of a matching earlier PendingIntent.
            int pendingIntentFlags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | android.app.PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(
                    android.app.PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            pendingIntentFlags
                    )
            );
        }
                // Icon, title and text are set only when at least one of the two strings is
                // non-empty.
                if (!notificationTitleText.isEmpty() || !notificationContentText.isEmpty()) {
                    builder.setSmallIcon(getApplicationInfo().icon);
                    builder.setContentTitle(notificationTitleText);
                    builder.setContentText(notificationContentText);
                }
        return builder.build();
    }

    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private boolean isServiceTypeSupported(int serviceType) {
        // Remote messaging needs Android 14 and is checked first. Microphone, media playback and
        // data sync need Android 11. Any other type, or an older release, is rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && serviceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return serviceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE ||
                    serviceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK ||
                    serviceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        return false;
    }
}
