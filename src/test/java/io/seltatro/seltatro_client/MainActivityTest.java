/*
 * Checks MainActivity under Robolectric. Each test launches it through start, which runs the whole
 * setup and drops the permission-request activity it launches, then checks one piece of behaviour:
 * notification channels, lock-screen display, notification cancelling on resume, passing new
 * intents and tapped pushes to native code, link resolution, dark mode and bar colours, teardown
 * and permission results. setUp clears the native calls NativeHost recorded, and tearDown calls
 * CallKit.onMainActivityDestroyed after every test because CallKit.getInstance() returns state
 * that outlives a single test.
 */
package io.seltatro.seltatro_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.alveza.devkit.qtaux.core.ForegroundService;

import io.seltatro.seltatro_client.call_kit.CallKit;
import io.seltatro.seltatro_client.call_kit.IncomingCallActivity;
import io.seltatro.seltatro_client.push_notification_receiver.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by start and used afterwards to pause, resume, deliver new intents or change
     * configuration.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        NativeHost.reset();
    }

    @After
    public void tearDown() {
        CallKit.onMainActivityDestroyed();
    }

    private MainActivity start(Intent intent) {
        // setup drives create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The notification permission request is a started activity too.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * READ_PHONE_NUMBERS is granted before launch, yet CallKit reports the permission only once
     * the activity exists.
     */
    @Test
    public void startCreatesChannelsAsksForNotificationsAndRegistersWithCallKit() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        assertFalse(CallKit.getInstance().isCallPermissionGranted());
        MainActivity activity = start(null);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel defaultChannel = manager.getNotificationChannel("default");
        assertEquals("Messages", defaultChannel.getName().toString());
        NotificationChannel nudge = manager.getNotificationChannel("nudge");
        assertEquals("Nudges", nudge.getName().toString());
        // The nudge channel plays the app's raw nudge resource and vibrates.
        assertEquals("android.resource://io.seltatro.seltatro_client/raw/nudge", nudge.getSound().toString());
        assertTrue(nudge.shouldVibrate());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // start cleared the launched request activity, but the permission request itself is still
        // recorded.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertTrue(CallKit.getInstance().isCallPermissionGranted());
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void incomingCallLaunchShowsOverLockScreen() {
        // The incoming-call extra makes the activity show over the lock screen and turn the screen
        // on; a plain launch does not show when locked.
        Intent intent = new Intent(context, MainActivity.class).putExtra("incoming-call", true);
        MainActivity activity = start(intent);

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void resumeCancelsEveryNotification() {
        MainActivity activity = start(null);
        // Pausing first means the notification is posted while the activity is not resumed;
        // resuming must then cancel it, taking the count from 1 to 0.
        controller.pause();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification.Builder(context, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(manager).size());

        controller.resume();

        assertEquals(0, shadowOf(manager).size());
        assertNotNull(activity);
    }

    /**
     * A new intent replaces getIntent and goes to native emitNewIntentReceived; the intent wrapped
     * under the intent extra is started once by processPendingIntent, with
     * FLAG_GRANT_READ_URI_PERMISSION removed and FLAG_ACTIVITY_NEW_TASK kept.
     */
    @Test
    public void newIntentGoesToNativeAndPendingIntentStartsOnce() {
        MainActivity activity = start(null);
        Intent callScreen = new Intent(context, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent launch = new Intent(context, MainActivity.class).putExtra("intent", callScreen);

        controller.newIntent(launch);

        assertEquals(launch, activity.getIntent());
        assertEquals(launch, NativeHost.calls("emitNewIntentReceived").get(0).args.get(0));
        activity.processPendingIntent();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The first call consumed the pending intent, so the second starts nothing.
        activity.processPendingIntent();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pendingIntentThatResolvesToNothingIsDropped() {
        MainActivity activity = start(null);
        // The wrapped intent names an action with no handler, so processPendingIntent must drop it
        // without starting anything.
        controller.newIntent(new Intent().putExtra("intent", new Intent("io.seltatro.NO_SUCH_ACTION")));

        activity.processPendingIntent();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappedPushNotificationReachesNative() {
        // Registers a push receiver with native handle 77 before launch, so the tap's payload has
        // somewhere to go.
        NativeHost.createPushNotificationReceiver(context, 77);
        start(null);
        String payload = "{\"title\":\"Ann\",\"body\":\"hi\"}";

        controller.newIntent(new Intent(context, MainActivity.class)
                .putExtra(MessagingService.NOTIFICATION_DATA_KEY, payload));

        NativeHost.Call call = NativeHost.calls("notifyPushNotificationActivated").get(0);
        assertEquals(77L, call.args.get(0));
        assertEquals(payload, ((Bundle) call.args.get(1)).getString(MessagingService.NOTIFICATION_DATA_KEY));
        // The same intent also reaches emitNewIntentReceived, once.
        assertEquals(1, NativeHost.calls("emitNewIntentReceived").size());
    }

    @Test
    public void seltatroLinksOpenMainActivity() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("seltatro://command?action=login&profile=Work&room=5"));

        // MATCH_DEFAULT_ONLY finds only filters with the DEFAULT category, so the link must
        // resolve through one.
        String target = context.getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;

        assertEquals(MainActivity.class.getName(), target);
    }

    @Test
    public void darkModeAndBarColours() {
        MainActivity activity = start(null);
        UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);

        activity.switchToDarkMode(true);
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(uiModeManager).getApplicationNightMode());
        activity.switchToDarkMode(false);
        assertEquals(UiModeManager.MODE_NIGHT_NO, shadowOf(uiModeManager).getApplicationNightMode());

        // Zeroing the status bar first proves that the night configuration change sets it back to
        // R.color.statusBarColor.
        activity.getWindow().setStatusBarColor(0);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);

        assertEquals(activity.getColor(R.color.statusBarColor), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.navigationBarColor), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void closeUnregistersFromCallKitAndDestroysForegroundService() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        start(null);
        // Drops the service starts made during setup, so the next started service is the one sent
        // while the activity is destroyed.
        shadowOf(context).clearStartedServices();

        controller.pause().stop().destroy();

        assertFalse(CallKit.getInstance().isCallPermissionGranted());
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("destroy", service.getStringExtra("command"));
    }

    /**
     * Request code 100 with a granted READ_PHONE_NUMBERS result reaches the callback CallKit was
     * given beforehand.
     */
    @Test
    public void permissionResultsGoToCallKitFirst() {
        MainActivity activity = start(null);
        // A one-element array lets the lambda write the result.
        boolean[] granted = new boolean[1];
        CallKit.getInstance().requestCallPermission(result -> granted[0] = result);

        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(granted[0]);
    }
}
