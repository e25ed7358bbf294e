/*
 * Exercises the call flow end to end under Robolectric: a NativeCallService made with handle
 * SERVICE starts outgoing or incoming calls, the shadow TelecomManager passes them to a real
 * CallConnectionService, and the CallConnection created for a call handle is looked up with
 * CallConnection.getInstance. Tests then check connection states and disconnect causes, the call
 * notification and its full-screen intent, the IncomingCallActivity buttons, audio mode and wake
 * locks, permission dialogs, and the VoIP push path through CallKit.handleCallNotification. Native
 * callbacks are checked by name and argument list through NativeHost. CallKit's shared state is
 * cleared by reflection in setUp and tearDown, and every NativeCallService made here is shut down
 * after each test.
 */
package io.seltatro.seltatro_client.call_kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.seltatro.seltatro_client.MainActivity;
import io.seltatro.seltatro_client.NativeHost;
import io.seltatro.seltatro_client.file_sharing.ShareHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Handles the tests pass as the native side would: the call service handle, the call handle
     * and the caller's user id.
     */
    private static final long SERVICE = 10;
    private static final long CALL = 5;
    private static final long CALLER = 99;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every service made through nativeCallService, so tearDown can shut each one down.
     */
    private final List<NativeCallService> services = new ArrayList<>();
    private TelecomManager telecomManager;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        NativeHost.reset();
        resetCallKit();
        telecomManager = context.getSystemService(TelecomManager.class);
        // ALLOW_ALL lets the shadow telecom accept every placed and incoming call; one test
        // switches to DENY_ALL.
        shadowOf(telecomManager).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // Telecom hands calls to a CallConnectionService created and run by Robolectric, so placed
        // and incoming calls create real connections.
        shadowOf(telecomManager).setConnectionService(Robolectric.setupService(CallConnectionService.class));
        // Cleared so getLatestWakeLock returns a lock taken during this test.
        ShadowPowerManager.clearWakeLocks();
        // The device has a default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With the media info registered above (1000 ms long, no preparation delay), ringing has a
        // playable default ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                Uri.parse("android.resource://io.seltatro.seltatro_client/raw/nudge"));
    }

    @After
    public void tearDown() throws Exception {
        if (CallKit.getInstance().isAppLaunchedByIncomingCall()) {
            Thread.sleep(200); // lets a scheduled replay of the pending call finish
        }
        services.forEach(NativeCallService::shutdown);
        if (main != null) {
            // main stays null when a test never started MainActivity.
            main.pause().stop().destroy();
        }
        resetCallKit();
    }

    /** CallKit is a process-wide singleton; each test starts from a fresh one. */
    private static void resetCallKit() throws Exception {
        CallKit callKit = CallKit.getInstance();
        // The fields are reached by name, so renaming any of them in CallKit makes this throw
        // NoSuchFieldException; listeners is a list that is emptied rather than replaced.
        for (String name : new String[]{"activity", "pendingIncomingCall", "permissionResultReceiver"}) {
            Field field = CallKit.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(callKit, null);
        }
        Field listeners = CallKit.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(callKit)).clear();
    }

    /**
     * Sets READ_PHONE_NUMBERS before the activity is built, then clears the activities its startup
     * launched, so later checks see only the test's own.
     */
    private MainActivity startMainActivity(boolean callPermission) {
        if (callPermission) {
            shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        return main.get();
    }

    /** The native side creates its call service with its own handle. */
    private NativeCallService nativeCallService() {
        NativeCallService service = new NativeCallService(context, SERVICE);
        services.add(service);
        return service;
    }

    private IncomingCallConnection startIncomingCall() {
        nativeCallService().startIncomingCall(CALL, CALLER);
        // The cast relies on startIncomingCall registering an IncomingCallConnection under CALL.
        return (IncomingCallConnection) CallConnection.getInstance(CALL);
    }

    private static void setLocked(boolean locked) {
        KeyguardManager keyguardManager = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguardManager).setKeyguardLocked(locked);
    }

    private List<String> nativeCallNames() {
        List<String> names = new ArrayList<>();
        NativeHost.calls().forEach(call -> names.add(call.name));
        return names;
    }

    private Notification callNotification() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The call notification's id; null when nothing is posted under it.
        return shadowOf(manager).getNotification(12321);
    }

    /**
     * The first outgoing call registers this app's phone account and places a call whose address
     * holds the call handle, 5; the connection dials with ringback and a held wake lock, and
     * native code sees onCreated, then onStateChanged(5, DIALING). A second call, handle 6,
     * registers no second account.
     */
    @Test
    public void outgoingCallIsPlacedThroughTelecomAndDials() {
        startMainActivity(true);
        nativeCallService().startOutgoingCall(CALL);

        PhoneAccountHandle account = new PhoneAccountHandle(
                new android.content.ComponentName(context, CallConnectionService.class), context.getPackageName());
        assertNotNull(telecomManager.getPhoneAccount(account));
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(telecomManager).getOnlyOutgoingCall();
        assertEquals("seltatro:5", placed.address.toString());
        CallConnection connection = CallConnection.getInstance(CALL);
        assertTrue(connection instanceof OutgoingCallConnection);
        assertEquals(Connection.STATE_DIALING, connection.getState());
        assertTrue(connection.isRingbackRequested());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(List.of("onCreated", "onStateChanged"), nativeCallNames());
        assertEquals(List.of(CALL, Connection.STATE_DIALING), NativeHost.calls("onStateChanged").get(0).args);

        nativeCallService().startOutgoingCall(6);
        assertEquals(1, shadowOf(telecomManager).getAllPhoneAccountsCount());
    }

    @Test
    public void outgoingCallThatTelecomRefusesFails() {
        startMainActivity(true);
        // Switched after the activity starts, so only the call request is refused, and native code
        // gets onCreateFailed with the call handle.
        shadowOf(telecomManager).setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);

        nativeCallService().startOutgoingCall(CALL);

        assertEquals(List.of(CALL), NativeHost.calls("onCreateFailed").get(0).args);
    }

    /**
     * Without READ_PHONE_NUMBERS the call asks for it; a denial shows the dialog but reports
     * nothing until its positive button is clicked, then onCreateFailed arrives and no call is
     * placed.
     */
    @Test
    public void outgoingCallWithoutPermissionFailsOnceTheDialogCloses() {
        MainActivity activity = startMainActivity(false);
        nativeCallService().startOutgoingCall(CALL);
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(NativeHost.calls("onCreateFailed").isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call permission required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(CALL), NativeHost.calls("onCreateFailed").get(0).args);
        assertTrue(shadowOf(telecomManager).getAllOutgoingCalls().isEmpty());
    }

    /**
     * The dialog's neutral button opens this app's details in system settings, and the waiting
     * callback receives false.
     */
    @Test
    public void permissionDialogSettingsOpensThisAppsDetails() {
        MainActivity activity = startMainActivity(false);
        boolean[] result = {true};
        CallKit.getInstance().checkPermissions(granted -> result[0] = granted);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_DENIED});

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:io.seltatro.seltatro_client", settings.getData().toString());
        assertFalse(result[0]);
    }

    @Test
    public void callPermissionGrantedOrNoActivity() {
        boolean[] result = {true};
        // With no MainActivity registered, the callback gets false at once.
        CallKit.getInstance().requestCallPermission(granted -> result[0] = granted);
        assertFalse(result[0]);

        startMainActivity(true);
        CallKit.getInstance().checkPermissions(granted -> result[0] = granted);
        assertTrue(result[0]);
    }

    /**
     * On an unlocked phone the ringing call's UI callback posts a notification titled with the
     * caller's name, with the caller's picture as large icon and a full-screen intent that opens
     * IncomingCallActivity with the call handle and caller id.
     */
    @Test
    public void incomingCallRingsAndShowsTheCallScreenNotificationWhenUnlocked() {
        startMainActivity(true);
        setLocked(false);
        // The caller's name and picture are given to NativeHost before the call starts, so they
        // exist when the notification is built.
        NativeHost.addUser(CALLER, "Ann Lee", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));

        IncomingCallConnection connection = startIncomingCall();
        assertEquals(1, shadowOf(telecomManager).getAllIncomingCalls().size());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals(List.of("onCreated", "onStateChanged"), nativeCallNames());

        connection.onShowIncomingCallUi();

        Notification notification = callNotification();
        assertEquals("Ann Lee", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seltatro Call", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(CALL, screen.getLongExtra("callHandle", 0));
        assertEquals(CALLER, screen.getLongExtra("callerUserId", 0));
        assertNotNull(notification.getLargeIcon());
    }

    /**
     * Ann's notification, shown unlocked, starts a 60 s dismissal; Bob's replaces it under the
     * same id while locked. After 61 s Bob's is still posted, so the earlier timer does not remove
     * the later notification. The test sleeps in real time for the full 61 s.
     */
    @Test
    public void anEarlierCallsDismissalTimerLeavesALaterCallsNotification() throws Exception {
        setLocked(false);
        CallNotification.showFullScreenNotification(context, new Intent(context, MainActivity.class), "Ann", "Seltatro Call", null);
        setLocked(true);
        CallNotification.showFullScreenNotification(context, new Intent(context, MainActivity.class), "Bob", "Seltatro Call", null);

        Thread.sleep(61_000); // past the earlier, unlocked call's 60 s dismissal
        assertEquals("Bob", callNotification().extras.getString(Notification.EXTRA_TITLE));
        setLocked(false);
    }

    /**
     * When locked, the full-screen intent opens MainActivity with the IncomingCallActivity intent
     * wrapped under the intent extra, and MainActivity shows over the lock screen; the test
     * unlocks again at the end.
     */
    @Test
    public void lockedPhoneShowsTheCallThroughMainActivity() {
        MainActivity activity = startMainActivity(true);
        setLocked(true);
        IncomingCallConnection connection = startIncomingCall();

        connection.onShowIncomingCallUi();

        assertTrue(shadowOf(activity).getShowWhenLocked());
        Intent launch = shadowOf(callNotification().fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Intent screen = launch.getParcelableExtra("intent");
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        setLocked(false);
    }

    @Test
    public void appLaunchedByTheCallStartsTheCallScreen() {
        CallKit.handleCallNotification(context, MainActivity.class,
                Map.of("callerUserId", "99", "calleeUserId", "1", "roomId", "3"));
        // Clears what handling the push started, so the next started activity is the call screen.
        shadowOf(context).clearNextStartedActivities();
        startMainActivity(true);
        IncomingCallConnection connection = startIncomingCall();

        connection.onShowIncomingCallUi();

        // Once the UI callback runs, the call screen is started and the launched-by-call flag is
        // cleared.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(CallKit.getInstance().isAppLaunchedByIncomingCall());
    }

    @Test
    public void incomingCallWithoutPermissionDismissesTheNotification() {
        // Without permission, a denial followed by dismissing the dialog removes the call
        // notification and reports onCreateFailed.
        MainActivity activity = startMainActivity(false);
        CallNotification.showFullScreenNotification(context, new Intent(context, MainActivity.class), "Ann", "Incoming Call", null);
        nativeCallService().startIncomingCall(CALL, CALLER);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Dismissing, not clicking a button, also ends the request.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();

        assertNull(callNotification());
        assertEquals(List.of(CALL), NativeHost.calls("onCreateFailed").get(0).args);
    }

    /**
     * Opens the call screen with the extras the notification's intent carries: call handle and
     * caller id.
     */
    private ActivityController<IncomingCallActivity> callScreen() {
        Intent intent = new Intent(context, IncomingCallActivity.class)
                .putExtra("callHandle", CALL).putExtra("callerUserId", CALLER);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    @Test
    public void acceptOnTheCallScreenMakesTheCallActive() {
        startMainActivity(true);
        NativeHost.addUser(CALLER, "Ann Lee", Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888));
        IncomingCallConnection connection = startIncomingCall();
        connection.onShowIncomingCallUi();
        IncomingCallActivity screen = callScreen().get();

        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.userNameLabel)).getText().toString());
        Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.userPictureView)).getDrawable()).getBitmap();
        assertEquals(200, picture.getHeight());
        NativeHost.addUser(7, "Sam", Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888));
        // Adding a user after the screen is shown still gives a bitmap that is not recycled.
        assertFalse(connection.getUserImage(7).isRecycled());
        // Accept makes the call active, switches audio to MODE_IN_CALL, keeps a wake lock, removes
        // the call notification, sends onCallAccepted(call handle, service handle) and finishes
        // the screen.
        screen.findViewById(R.id.acceptCallButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(AudioManager.MODE_IN_CALL, context.getSystemService(AudioManager.class).getMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(callNotification());
        assertEquals(List.of(CALL, SERVICE), NativeHost.calls("onCallAccepted").get(0).args);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void endOrBackOnTheCallScreenRejectsTheCall() {
        startMainActivity(true);
        IncomingCallConnection connection = startIncomingCall();
        IncomingCallActivity screen = callScreen().get();

        // The end button rejects: the connection ends DISCONNECTED with cause REJECTED, native
        // code sees onCallRejected, onCallEnded, then onStateChanged, the connection is
        // unregistered and the screen finishes.
        screen.findViewById(R.id.endCallButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCauseCode());
        List<String> names = nativeCallNames();
        assertEquals(List.of("onCreated", "onStateChanged", "onCallRejected", "onCallEnded", "onStateChanged"), names);
        assertNull(CallConnection.getInstance(CALL));
        assertTrue(screen.isFinishing());

        // Cleared so the count below covers only the second call, which is rejected with the back
        // button.
        NativeHost.reset();
        IncomingCallConnection second = startIncomingCall();
        callScreen().get().onBackPressed();
        assertEquals(DisconnectCause.REJECTED, second.getDisconnectCauseCode());
        assertEquals(1, NativeHost.calls("onCallRejected").size());
    }

    @Test
    public void telecomActionsSetStatesAndCauses() {
        startMainActivity(true);
        IncomingCallConnection connection = startIncomingCall();
        // Answer gives ACTIVE and a later disconnect gives cause LOCAL; reject on call 6 and abort
        // on outgoing call 7 (cause CANCELED) follow, and each of the three calls reports
        // onCallEnded once.
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        connection.onDisconnect();
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCauseCode());

        nativeCallService().startIncomingCall(6, CALLER);
        CallConnection.getInstance(6).onReject();
        nativeCallService().startOutgoingCall(7);
        CallConnection outgoing = CallConnection.getInstance(7);
        outgoing.onAbort();

        assertEquals(DisconnectCause.CANCELED, outgoing.getDisconnectCauseCode());
        assertEquals(3, NativeHost.calls("onCallEnded").size());
    }

    @Test
    public void callEndRestoresAudioReleasesWakeLockAndHidesMainActivityWhenLocked() throws Exception {
        MainActivity activity = startMainActivity(true);
        nativeCallService().startOutgoingCall(CALL);
        CallConnection connection = CallConnection.getInstance(CALL);
        connection.setActive();
        // Kept before the disconnect so its release can be checked.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        List<Integer> heard = new ArrayList<>();
        connection.addListener(heard::add);
        setLocked(true);
        activity.setShowWhenLocked(true);

        // A remote disconnect restores MODE_NORMAL, releases the wake lock, tells listeners
        // DISCONNECTED, sends onCallEnded then onStateChanged last, and stops MainActivity showing
        // over the lock screen.
        connection.setDisconnected(DisconnectCause.REMOTE);

        assertEquals(AudioManager.MODE_NORMAL, context.getSystemService(AudioManager.class).getMode());
        assertFalse(wakeLock.isHeld());
        assertEquals(List.of(Connection.STATE_DISCONNECTED), heard);
        List<String> names = nativeCallNames();
        assertEquals("onStateChanged", names.get(names.size() - 1));
        assertEquals("onCallEnded", names.get(names.size() - 2));
        // The lock-screen flag is waited for rather than checked right away.
        ShareHost.await(() -> !shadowOf(activity).getShowWhenLocked());
        setLocked(false);
    }

    @Test
    public void voIpPushWithLiveMainActivityGoesToNative() {
        startMainActivity(true);
        nativeCallService();

        // With MainActivity and a native call service alive, the push goes to native
        // startIncomingCall: the service handle, serverId hex "0a1B" as bytes {0x0a, 0x1b} with
        // mixed letter case accepted, then room, caller and callee ids as longs, and no
        // notification is posted.
        CallKit.handleCallNotification(context, MainActivity.class, Map.of("serverId", "0a1B", "roomId", "3",
                "callerUserId", "99", "calleeUserId", "1", "callerUserName", "Ann"));

        NativeHost.Call call = NativeHost.calls("startIncomingCall").get(0);
        assertEquals(SERVICE, call.args.get(0));
        assertArrayEquals(new byte[]{0x0a, 0x1b}, (byte[]) call.args.get(1));
        assertEquals(List.of(3L, 99L, 1L), call.args.subList(2, 5));
        assertNull(callNotification());
    }

    @Test
    public void voIpPushWithoutMainActivityLaunchesItAndReplaysTheCall() throws Exception {
        // With no MainActivity, the push posts a notification titled with callerUserName whose
        // full-screen intent launches MainActivity with incoming-call true; native code hears
        // nothing yet.
        CallKit.handleCallNotification(context, MainActivity.class, Map.of("serverId", "ff", "roomId", "3",
                "callerUserId", "99", "calleeUserId", "1", "callerUserName", "Ann"));

        Notification notification = callNotification();
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming Call", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent launch = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("incoming-call", false));
        assertTrue(NativeHost.calls("startIncomingCall").isEmpty());

        // Creating the native call service replays the held call, which arrives later, so the test
        // waits for it; "ff" becomes the single byte 0xff.
        nativeCallService();
        ShareHost.await(() -> !NativeHost.calls("startIncomingCall").isEmpty());

        NativeHost.Call call = NativeHost.calls("startIncomingCall").get(0);
        assertArrayEquals(new byte[]{(byte) 0xff}, (byte[]) call.args.get(1));
    }

    @Test
    public void voIpPushMissingAnIdIsIgnored() {
        // Without serverId and calleeUserId the push posts no notification and does not mark the
        // app as launched by a call.
        CallKit.handleCallNotification(context, MainActivity.class, Map.of("roomId", "3", "callerUserId", "99"));

        assertNull(callNotification());
        assertFalse(CallKit.getInstance().isAppLaunchedByIncomingCall());
    }
}
