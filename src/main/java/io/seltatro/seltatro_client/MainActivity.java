/*
 * Hosts the Qt application and adapts it to Android system features. onCreate fits the content
 * inside the system bars, creates notification channels, asks for notification permission and
 * notifies CallKit. For an incoming-call launch it also shows over the lock screen. onNewIntent
 * stores any nested intent for a later processPendingIntent call, forwards push notification taps
 * to PushNotificationReceiver and hands every new intent to native code. Resuming clears posted
 * notifications, and destruction tells CallKit and ForegroundService to shut down.
 */
package io.seltatro.seltatro_client;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alveza.devkit.qtaux.core.ForegroundService;

import io.seltatro.seltatro_client.call_kit.CallKit;
import io.seltatro.seltatro_client.push_notification_receiver.PushNotificationReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    private static final String TAG = "MainActivity";

    private static final String POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 100;

    /**
     * Holds the nested intent from the "intent" extra of the latest onNewIntent that carried one;
     * it is read and cleared only on the UI thread.
     */
    private Intent pendingIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnApplyWindowInsetsListener();
        createNotificationChannels();
        requestPostNotificationsPermission();
        CallKit.onMainActivityCreated(this);
        final Intent intent = getIntent();
        // The flag is read only from the launching intent; an incoming-call intent that arrives
        // later through onNewIntent does not set these.
        if (intent != null && intent.getBooleanExtra("incoming-call", false)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void setOnApplyWindowInsetsListener() {
        View rootView = findViewById(android.R.id.content);
        // If the content view is absent, no listener is installed and the view keeps its default
        // margins.
        if (rootView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            // Example: a 24 px status bar and a 48 px navigation bar give a top margin of 24 and a
            // bottom margin of 48. Returning CONSUMED stops these insets from reaching child
            // views.
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = inset.top;
            params.leftMargin = inset.left;
            params.bottomMargin = inset.bottom;
            params.rightMargin = inset.right;
            view.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public void switchToDarkMode(boolean dark) {
        final int mode = dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO;
        final UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Before Android 12 the call is skipped and the request has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeManager.setApplicationNightMode(mode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_YES are both non-zero, so the colors are reapplied on
        // either switch, and only an undefined night mode skips this. The colors are reloaded
        // because their resources may differ per mode.
        if ((newConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0) {
            Window window = getWindow();
            window.setStatusBarColor(getColor(R.color.statusBarColor));
            window.setNavigationBarColor(getColor(R.color.navigationBarColor));
        }
        super.onConfigurationChanged(newConfiguration);
    }

    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String defaultChannelId = getString(R.string.default_notification_channel_id);
        String defaultChannelName = getString(R.string.default_notification_channel_name);
        notificationManager.createNotificationChannel(new NotificationChannel(defaultChannelId, defaultChannelName, NotificationManager.IMPORTANCE_HIGH));

        String nudgeChannelId = getString(R.string.nudge_notification_channel_id);
        String nudgeChannelName = getString(R.string.nudge_notification_channel_name);
        // A channel's sound and vibration are fixed once the channel exists, so changing them
        // later needs a new channel id.
        NotificationChannel nudgeNotificationChannel = new NotificationChannel(nudgeChannelId, nudgeChannelName, NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        // Resolves the raw resource named nudge in this package through an android.resource URI.
        nudgeNotificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/nudge"), audioAttributes);
        nudgeNotificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(nudgeNotificationChannel);
    }

    private void requestPostNotificationsPermission() {
        // The permission is asked only while it is not granted, and the answer arrives in
        // onRequestPermissionsResult, where CallKit sees it first.
        if (checkSelfPermission(POST_NOTIFICATIONS_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{POST_NOTIFICATIONS_PERMISSION}, POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroy() {
        CallKit.onMainActivityDestroyed();
        // Sends destroy through the service's intent path, which stops it whatever its per-type
        // counts are.
        ForegroundService.destroyService(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CallKit returns true when it handled the result, and only otherwise does the base class
        // see it.
        if (!CallKit.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Clears every notification this app posted once the user is back in the activity.
        notificationManager.cancelAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in getNotificationData, see this
        // intent rather than the launch one.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        // Without an "intent" extra, any previously stored pending intent is kept.
        if (extras != null && extras.containsKey("intent")) {
            pendingIntent = extras.getParcelable("intent");
        }
        final PushNotificationReceiver pushIntentReceiver = PushNotificationReceiver.getInstance();
        if (pushIntentReceiver != null) {
            if (pushIntentReceiver.hasNotificationData(intent)) {
                pushIntentReceiver.notifyPushNotificationActivated(intent);
            }
        }
        // Native code is notified of every new intent, after push handling.
        emitNewIntentReceived(intent);
    }

    public void processPendingIntent() {
        // Runs on the UI thread, the same thread as onNewIntent, so the read and the clear of
        // pendingIntent do not race.
        runOnUiThread(() -> {
            if (pendingIntent != null) {
                final Intent intent = pendingIntent;
                pendingIntent = null;
                // Strips all URI grant flags so that starting the stored intent passes on none of
                // this app's content URI access.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // An intent that resolves to no activity, or to one that is not exported, is
                // dropped without notice.
                if (resolvesToExportedActivity(intent)) {
                    startActivity(intent);
                }
            }
        });
    }

    private boolean resolvesToExportedActivity(Intent intent) {
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported;
    }

    @SuppressWarnings("deprecation")
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8 this list holds only the caller's own services.
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> getNotificationData() {
        // Returns an empty map when the current intent has no extras.
        Map<String, String> notification = new HashMap<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Only "seltatro."-prefixed extras are copied. getString returns null for values
                // that are not strings.
                if (key.startsWith("seltatro.")) {
                    notification.put(key, bundle.getString(key));
                }
            }
        }
        return notification;
    }

    /**
     * Implemented in native code and given the whole intent.
     */
    private native void emitNewIntentReceived(Intent intent);
}
