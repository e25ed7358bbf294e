/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the keys in its data. Encrypted
 * message payloads are decrypted with JsonDecryptor and shown as a notification that opens the
 * main activity. Encrypted or plain call payloads go to CallKit together with that activity's
 * class. The activity class is looked up by name at runtime, and when it cannot be found the push
 * is only logged.
 */
package io.seltatro.seltatro_client.push_notification_service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.seltatro.seltatro_client.call_kit.CallKit;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

  private static final String TAG = "SeltatroClient";
  private static final String MESSAGE_PAYLOAD_KEY = "seltatro.message";
  private static final String CALL_PAYLOAD_KEY = "seltatro.call";

  public static final String NOTIFICATION_DATA_KEY = "notification-data";

  // Replace this if you want to use a different MainActivity class
  private static final String MAIN_ACTIVITY_CLASS_NAME = "io.seltatro.seltatro_client.MainActivity";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The checks run in this order, so a push carrying both payload keys is treated as a message,
    // and a push matching none is ignored.
    if (isEncryptedMessageNotification(message)) {
      handleEncryptedMessageNotification(message);
    } else if (isEncryptedCallNotification(message)) {
      handleEncryptedCallNotification(message);
    } else if (isDecryptedCallNotification(message)) {
      handleDecryptedCallNotification(message);
    }
  }

  @Override
  public void onNewToken(String token) {
    // The new token is not stored or sent anywhere here.
    super.onNewToken(token);
  }

  private boolean isEncryptedMessageNotification(RemoteMessage message) {
    return message.getData().containsKey(MESSAGE_PAYLOAD_KEY);
  }

  private boolean isEncryptedCallNotification(RemoteMessage message) {
    return message.getData().containsKey(CALL_PAYLOAD_KEY);
  }

  private boolean isDecryptedCallNotification(RemoteMessage message) {
    return CallKit.isDecryptedCallNotification(message);
  }

  private JSONObject decryptPayload(String payloadKey, RemoteMessage message) {
    return JsonDecryptor.decryptPayload(this, message.getData().get(payloadKey));
  }

  private void handleEncryptedCallNotification(RemoteMessage message) {
    // If decryption fails, CallKit receives null.
    handleCallNotification(decryptPayload(CALL_PAYLOAD_KEY, message));
  }

  private void handleDecryptedCallNotification(RemoteMessage message) {
    handleCallNotification(message.getData());
  }

  /**
   * Generic so one path takes both the decrypted JSONObject and the raw data map from getData().
   */
  private <Payload> void handleCallNotification(Payload payload) {
    try {
      Class<?> activityClass = Class.forName(MAIN_ACTIVITY_CLASS_NAME);
      CallKit.handleCallNotification(this, activityClass, payload);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void handleEncryptedMessageNotification(RemoteMessage message) {
    handleMessageNotification(decryptPayload(MESSAGE_PAYLOAD_KEY, message));
  }

  private void handleMessageNotification(JSONObject payload) {
    try {
      String title = "Seltatro";
      String body = "You have a new message";
      String channelId = "default";

      // With a null payload, meaning decryption failed, the defaults above give a generic
      // notification with no extras.
      Bundle data = null;
      if (payload != null) {
        // Any missing field throws JSONException, and the catch below then drops the push
        // entirely, unlike the null case.
        title = payload.getString("title");
        body = payload.getString("body");
        channelId = payload.getString("channel_id");

        data = new Bundle();
        data.putLong("roomId",payload.getLong("roomId"));
        data.putLong("userId",payload.getLong("userId"));
        data.putString("serverId",payload.getString("serverId"));
      }
      sendNotification(title, body, channelId, data);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void sendNotification(String title, String body, String channelId, Bundle data) throws ClassNotFoundException {
    Intent intent = new Intent(this, Class.forName(MAIN_ACTIVITY_CLASS_NAME));
    // CLEAR_TOP closes activities above a running main activity and delivers the intent to it
    // rather than stacking another copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (data != null) {
      intent.putExtra(NOTIFICATION_DATA_KEY, data);
    }

    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
    // whose extras the latest push replaces; ONE_SHOT lets it fire once.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder notificationBuilder =
      new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // The fixed id 0 makes each new message notification replace the previous one instead of
    // adding another.
    notificationManager.notify(0, notificationBuilder.build());
  }
}
