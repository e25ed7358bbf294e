/*
 * Handles incoming Firebase push messages, either by showing a message notification that opens the
 * main activity or by passing call data to CallKit. onMessageReceived treats a message without a
 * "type" field as encrypted and decrypts its "seltatro.message" or "seltatro.call" field through
 * JsonDecryptor. A plain message goes either to call handling or, for message pushes, has its
 * payload fetched from the server using stored credentials matched by server id and user id. Every
 * posted notification takes its id from the shared static notificationId counter.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.seltatro.seltatro_client.call_kit.CallKit;
import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.credentials.CredentialsStorage;
import io.seltatro.seltatro_client.file_sharing.credentials.CredentialsStorageError;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessagingService extends FirebaseMessagingService {
    private static final String MAIN_ACTIVITY_CLASS_NAME = "io.seltatro.seltatro_client.MainActivity";
    private static final String TAG                      = "SeltatroClient";
    public  static final String NOTIFICATION_DATA_KEY    = "notification-data";

    /**
     * Seeded from the clock, cut to an int, and raised after each notification, so ids differ
     * within a process. The same value also serves as the PendingIntent request code.
     */
    public static int notificationId = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (isNotificationPayloadEncrypted(remoteMessage)) {
            handleEncryptedMessage(remoteMessage);
        }
        else {
            handleUnencryptedMessage(remoteMessage);
        }
    }

    /**
     * The presence of a "type" key is the only test; any message without it goes down the
     * encrypted path.
     */
    boolean isNotificationPayloadEncrypted(RemoteMessage remoteMessage) {
        return !remoteMessage.getData().containsKey("type");
    }

    void handleUnencryptedMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        PushPayloadType type = PushPayloadType.fromString(data.get("type"));

        // VoIP pushes pass the raw data map straight to CallKit; every other type is treated as a
        // message.
        if (type == PushPayloadType.VoIpPushPayload) {
            handleCallNotification(data);
        }
        else {
            String serverIdStr        = data.get("serverId");
            String recipientUserIdStr = data.get("recipientUserId");
            String textMessageIdStr   = data.get("textMessageId");
            // Missing ids become 0. A missing textMessageId skips the fetch, and a missing
            // recipientUserId matches only credentials whose user id is 0.
            long   recipientUserId    = (recipientUserIdStr != null) ? Long.parseLong(recipientUserIdStr) : 0;
            byte[] serverId           = (serverIdStr != null)        ? MessagingService.hexToByteArray(serverIdStr) : null;
            long   textMessageId      = (textMessageIdStr != null)   ? Long.parseLong(textMessageIdStr) : 0;

            // Without a serverId no credentials are looked up, so the notification falls back to
            // the generic text.
            Credentials creds       = (serverId != null) ? loadCredentials(serverId, recipientUserId) : null;
            JSONObject  payloadJson = null;

            if (creds != null && textMessageId != 0) {
                NotificationPayloadFetcher fetcher = new NotificationPayloadFetcher(
                        creds.getServerHost(),
                        creds.getServerPort(),
                        creds.getUserName(),
                        creds.getPassword()
                );
                String json = fetcher.fetchPayload(textMessageId);
                try {
                    Object obj = new JSONTokener(json).nextValue();
                    // Only the nested "payload" object is shown. channel_id and sound from the
                    // push data, each defaulting to "default", are added so that
                    // handleMessageNotification picks the channel. If parsing fails, payloadJson
                    // stays null.
                    payloadJson = ((JSONObject) obj).getJSONObject("payload");
                    payloadJson.put("channel_id", data.getOrDefault("channel_id", "default"));
                    payloadJson.put("sound", data.getOrDefault("sound", "default"));
                } catch (JSONException ex) {
                    Log.e(TAG, "Unable to parse JSON payload. " + ex.getLocalizedMessage());
                }
            }

            // Runs even when no payload was fetched; a null payload gives the generic title and
            // body.
            handleMessageNotification(payloadJson);
        }
    }

    void handleEncryptedMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        if (data.containsKey("seltatro.message")) {
            handleMessageNotification(decryptPayload("seltatro.message", remoteMessage));
        }
        else if (data.containsKey("seltatro.call")) {
            handleCallNotification(decryptPayload("seltatro.call", remoteMessage));
        }
        else {
            // With neither encrypted field present, the plain data map is handled as a call.
            handleCallNotification(data);
        }
    }

    private JSONObject decryptPayload(String key, RemoteMessage remoteMessage) {
        return JsonDecryptor.decryptPayload(this, remoteMessage.getData().get(key));
    }

    Credentials loadCredentials(byte[] serverId, long recipientUserId) {
        try {
            for (Credentials creds : CredentialsStorage.loadAllCredentials(this)) {
                // Arrays.equals compares the id bytes by content, and the first credentials
                // matching both server and user are returned.
                boolean matchesServer = Arrays.equals(creds.getServerId(), serverId);
                boolean matchesUser   = creds.getUserId() == recipientUserId;

                if (matchesServer && matchesUser) {
                    return creds;
                }
            }
        } catch (CredentialsStorageError ex) {
            // A storage error is logged and treated as no match.
            Log.e(TAG, "Unable to load credentials from storage. " + ex.getLocalizedMessage());
        }

        return null;
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
    }

    private void handleCallNotification(JSONObject payload) {
        // A null payload means decryption or parsing failed upstream, so the call is dropped.
        if (payload == null) {
            Log.e(TAG, "Unable to decrypt call notification payload.");
            return;
        }
        try {
            // Flattening into a TreeMap gives CallKit the same map form as plain pushes, ordered
            // by key. One unreadable value abandons the whole call.
            Map<String, String> parsedMap = new TreeMap<>();
            Iterator<String>    iterator  = payload.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                parsedMap.put(key, payload.getString(key));
            }
            handleCallNotification(parsedMap);
            return;
        }
        catch (JSONException ex) {
            Log.e(TAG, "Unable to extract notification payload from JSON. " + ex.getLocalizedMessage());
        }
    }

    private void handleCallNotification(Map<String, String> payload) {
        try {
            // The activity class is looked up by name at runtime; if it can't be found, the call
            // is logged and dropped.
            Class<?> activityClass = Class.forName(MAIN_ACTIVITY_CLASS_NAME);
            CallKit.handleCallNotification(
                    this,
                    activityClass,
                    payload
            );
        }
        catch (ClassNotFoundException ex) {
            Log.e(TAG, "Unable to handle call notification. " + ex.getLocalizedMessage());
        }
    }

    private void handleMessageNotification(JSONObject payload) {
        try {
            // Defaults used when the payload is null or lacks a field.
            String title      = "Seltatro";
            String body       = "You have a new message";
            String channelId  = "default";
            String jsonString = null;

            if (payload != null) {
                if (payload.has("title")) {
                    title = payload.getString("title");
                }
                if (payload.has("body")) {
                    body = payload.getString("body");
                }
                if (payload.has("channel_id")) {
                    channelId = payload.getString("channel_id");
                }

                // The full payload travels with the intent, so the activity can read it under
                // NOTIFICATION_DATA_KEY.
                jsonString = payload.toString();
            }

            // Any exception from here, such as a missing activity class, is printed and no
            // notification is shown.
            sendNotification(title, body, channelId, jsonString);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendNotification(String title, String body, String channelId, String jsonPayload) throws ClassNotFoundException {
        Class<?> activityClass = Class.forName(MAIN_ACTIVITY_CLASS_NAME);
        Intent   intent        = new Intent(this, activityClass);
        // CLEAR_TOP brings an existing main activity to the front by clearing the activities above
        // it, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (jsonPayload != null) {
            intent.putExtra(MessagingService.NOTIFICATION_DATA_KEY, jsonPayload);
        }

        // Using notificationId as the request code keeps each notification's PendingIntent, and
        // its extras, separate. ONE_SHOT lets it fire once, and IMMUTABLE stops other apps from
        // changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment posts with the same id used for the PendingIntent above, then
        // advances the counter for the next notification.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    /**
     * Each pair of hex digits becomes one byte: "0aff" gives 0x0a (0 << 4 + 10) and 0xff (15 << 4
     * + 15), stored as -1.
     */
    public static byte[] hexToByteArray(String hexString) {
        int len = hexString.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even length");
        }

        byte[] byteArray = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return byteArray;
    }
}
