/*
 * Connects native code with push messaging: registerForPushNotifications asks Firebase Messaging
 * for the registration token, and the completion listener stores it and reports it to native code,
 * while a tapped notification's payload string, found on an intent, is wrapped in a Bundle and
 * reported as activated. Every native call made here carries the handle given to the constructor.
 * getDeviceToken returns null until a token fetch has succeeded.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushNotificationReceiver {
  private static final String TAG = "SeltatroClient";

  private final Context context;
  private final long handle;
  private String deviceToken;

  public PushNotificationReceiver(Context context, long handle) {
    this.context = context;
    this.handle = handle;
  }

  public static native PushNotificationReceiver getInstance();

  public native void notifyPushNotificationActivated(long handle, Bundle arguments);

  private native void notifyDeviceTokenUpdated(long handle, String token);

  /**
   * Looks at the launch intent only when the context is an Activity; an application context, a
   * missing intent or an intent without the payload string all give null.
   */
  public Bundle getNotificationData() {
    if (context instanceof Activity) {
      Intent intent = ((Activity)context).getIntent();
      if (intent != null) return notificationData(intent);
    }
    return null;
  }

  public void registerForPushNotifications() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFetchDeviceTokenComplete);
  }

  public String getDeviceToken() {
    return deviceToken;
  }

  public void setEncryptionKey(byte[] key) {
    SecureKeyStorage.saveKey(context, key);
  }

  public boolean hasNotificationData(Intent intent) {
    return intent.hasExtra(MessagingService.NOTIFICATION_DATA_KEY);
  }

  /**
   * Intents without a payload string are ignored, so plain launches are not reported.
   */
  public void notifyPushNotificationActivated(Intent intent) {
    Bundle data = notificationData(intent);
    if (data != null) {
      notifyPushNotificationActivated(data);
    }
  }

  // MessagingService puts the payload JSON on the tap intent as a String.
  private static Bundle notificationData(Intent intent) {
    String payload = intent.getStringExtra(MessagingService.NOTIFICATION_DATA_KEY);
    if (payload == null) return null;
    Bundle data = new Bundle();
    data.putString(MessagingService.NOTIFICATION_DATA_KEY, payload);
    return data;
  }

  public void notifyPushNotificationActivated(Bundle arguments) {
    notifyPushNotificationActivated(handle, arguments);
  }

  private void onFetchDeviceTokenComplete(Task<String> task) {
    if (!task.isSuccessful()) {
      Log.w(TAG, "Fetching FCM registration token failed", task.getException());
      return;
    }

    // Get new FCM registration token
    deviceToken = task.getResult();

    // Pass the device token to the native layer
    notifyDeviceTokenUpdated(handle, deviceToken);
  }
}
