/*
 * Keeps a foreground service with a microphone-type notification running while at least one client
 * id is registered. The static helpers send start or stop commands as intent extras to
 * onStartCommand, which passes valid ones to processCommand. The first start, made while the id
 * set is empty, puts the service in the foreground. A stop that leaves the set empty takes it out
 * of the foreground and stops it.
 */
package com.alveza.devkit.audio_kit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;

import java.util.Set;
import java.util.TreeSet;

public class AudioKitService extends Service {
    private final String TAG = "AudioKitService";

    private static final String COMMAND_KEY = "command";
    private static final String CLIENT_ID_KEY = "client-id";
    private static final int NOTIFICATION_ID = 7777;

    private static final String START_COMMAND = "start";
    private static final String STOP_COMMAND = "stop";

    private static final String NOTIFICATION_CHANNEL_ID = "audio-kit";
    private static final String NOTIFICATION_CHANNEL_NAME = "Audio Kit";

    /**
     * Ids held in memory only; as a set, repeated starts with one id count once, so a single stop
     * removes that client.
     */
    private Set<Long> clientIds = new TreeSet<>();

    public static void startService(Context context, long clientId) {
        Intent startIntent = new Intent(context, AudioKitService.class);
        startIntent.putExtra(COMMAND_KEY, START_COMMAND);
        startIntent.putExtra(CLIENT_ID_KEY, clientId);
        context.startService(startIntent);
    }

    /**
     * Stopping also goes through startService, so the command reaches onStartCommand of the
     * running instance instead of stopping it outright.
     */
    public static void stopService(Context context, long clientId) {
        Intent stopIntent = new Intent(context, AudioKitService.class);
        stopIntent.putExtra(COMMAND_KEY, STOP_COMMAND);
        stopIntent.putExtra(CLIENT_ID_KEY, clientId);
        context.startService(stopIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getStringExtra(COMMAND_KEY);
        // A missing id reads as 0, so 0 cannot serve as a client id; intents lacking a command or
        // a nonzero id are ignored.
        long clientId = intent.getLongExtra(CLIENT_ID_KEY, 0);
        if (command != null && clientId != 0) {
            processCommand(command, clientId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void processCommand(@NonNull String command, long clientId) {
        switch (command) {
            case START_COMMAND: {
                // The foreground is entered only on the change from no clients to one, so later
                // starts do not post the notification again.
                if (clientIds.isEmpty()) {
                    startForeground();
                }
                clientIds.add(clientId);
                break;
            }
            case STOP_COMMAND: {
                // Removing an unknown id changes nothing, but if the set is empty afterwards the
                // service still shuts down.
                clientIds.remove(clientId);
                if (clientIds.isEmpty()) {
                    destroyService();
                }
                break;
            }
        }
    }

    private void destroyService() {
        // Passing true also removes the notification when leaving the foreground.
        stopForeground(true);
        stopSelf();
    }

    private void startForeground() {
        // The microphone service type is passed only on API 30 and later; older versions get 0.
        ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                createNotification(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : 0
        );
    }

    private Notification createNotification() {
        // The channel is created before each build so the notification has a channel to post to on
        // API 26 and later.
        createNotificationChannel();
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .build();
    }

    void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
