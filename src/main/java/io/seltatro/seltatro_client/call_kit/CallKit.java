/*
 * A process-wide singleton that ties the main activity, the call permission and VoIP push delivery
 * together. The main activity registers and unregisters itself, and the methods that need it do
 * nothing or report false while none is registered. When a call push arrives with an activity
 * alive, it is parsed and handed to listeners at once. Otherwise it is stored as the pending
 * launch call, and a full-screen notification starts the app; the stored call is replayed when a
 * listener registers. The permission request stores a receiver, and onRequestPermissionsResult,
 * forwarded by the activity, completes it once.
 */
package io.seltatro.seltatro_client.call_kit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallKit {
    public interface Callback {
        void execute();
    }

    private CallKit() { }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees that only one is made.
     */
    public static CallKit getInstance() { return InstanceHolder.INSTANCE; }

    public static void onMainActivityCreated(Activity activity) {
        // Must be called by the main activity. Without it, permission checks fail and the
        // lock-screen helpers do nothing.
        CallKit.getInstance().activity = activity;
    }

    public static void onMainActivityDestroyed() {
        CallKit.getInstance().activity = null;
    }

    static void updateFlagsToDisplayMainActivityOnLockedScreen() {
        var activity = CallKit.getInstance().activity;
        if (activity != null) {
            // These let the activity show over the lock screen and wake the display.
            // hideMainActivityIfLocked turns them off again.
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
    }

    /**
     * Built from the fixed package plus the activity's simple class name, so it only resolves if
     * that class sits directly in io.seltatro.seltatro_client. Returns null while no activity is
     * registered.
     */
    static ComponentName getMainActivityComponentName() {
        var activity = CallKit.getInstance().activity;
        if (activity != null) {
            return ComponentName.createRelative("io.seltatro.seltatro_client",
                    "." + activity.getClass().getSimpleName());
        } else {
            return null;
        }
    }

    /**
     * The activity registered 500 ms later is the one checked, on the UI thread. It is hidden only
     * if the phone is still locked then.
     */
    public static void hideMainActivityIfLocked(boolean withTaskToBack) {
        Log.d(TAG, "CallKit.hideMainActivityIfLocked( moveTaskToback = " + withTaskToBack + " )");

        runOnUiThreadAfterDelay(() -> {
            var activity = CallKit.getInstance().activity;
            if (activity != null && Utility.isPhoneLocked(activity)) {
                // moveTaskToBack(true) sends the whole task back even when this activity is not
                // its root.
                if (withTaskToBack) activity.moveTaskToBack(true);
                activity.setTurnScreenOn(false);
                activity.setShowWhenLocked(false);
            }
        }, 500);
    }

    private static void runOnUiThreadAfterDelay(Runnable runnable, long delay)
    {
        // Every call starts its own Timer. The activity is looked up when the timer fires, not
        // when it is scheduled, and if none is registered by then the runnable is dropped.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                var activity = CallKit.getInstance().activity;
                if (activity != null) activity.runOnUiThread(runnable);
            }
        }, delay);
    }

    public static void handleCallNotification(
            Context context,
            Class mainActivity,
            Map<String, String> map)
    {
        var callKit = CallKit.getInstance();
        if (callKit.activity != null) {
            // We have a MainActivity active, so no need to launch a new activity.
            callKit.processIncomingCall(map);
        } else {
            // No activity alive so we need to launch it.
            callKit.processIncomingCallAfterAppLaunch(context, mainActivity, map);
        }
    }

    public interface PermissionResultReceiver {
        void onFinished(boolean granted);
    }

    public static boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Returns true when this request code is seen together with the call permission, even if
        // no receiver is waiting; otherwise it returns false.
        if (requestCode == CALL_PERMISSION_REQUEST_CODE) {
            int i = 0;
            // grantResults has the same indexes as permissions, so the match at i gives the
            // matching result.
            while (i != permissions.length) {
                if (permissions[i].equals(CALL_PERMISSION)) {
                    var callKit = CallKit.getInstance();
                    if (callKit.permissionResultReceiver != null) {
                        callKit.permissionResultReceiver.onFinished(
                                grantResults[i] == PackageManager.PERMISSION_GRANTED
                        );
                        // The receiver is cleared after one delivery, so a later result cannot
                        // reach it again.
                        callKit.permissionResultReceiver = null;
                    }
                    return true;
                }
                ++i;
            }
        }

        return false;
    }

    public void checkPermissions(final PermissionResultReceiver resultReceiver) {
        // With no activity, isCallPermissionGranted is false, and the request path then reports
        // false.
        if (isCallPermissionGranted()) {
            resultReceiver.onFinished(true);
        } else {
            requestCallPermission((granted) -> {
                if (granted) {
                    resultReceiver.onFinished(true);
                } else {
                    // On denial, false is reported only through the callback handed to
                    // PermissionsRequiredDialog, not immediately.
                    PermissionsRequiredDialog.show(activity, () ->
                            resultReceiver.onFinished(false));
                }
            });
        }
    }

    public boolean isCallPermissionGranted() {
        return activity != null &&
                activity.checkSelfPermission(CALL_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCallPermission(PermissionResultReceiver resultReceiver) {
        if (activity != null) {
            // Only one receiver is kept. A second request made before the result arrives replaces
            // the first.
            permissionResultReceiver = resultReceiver;
            activity.requestPermissions(new String[]{CALL_PERMISSION}, CALL_PERMISSION_REQUEST_CODE);
        } else {
            resultReceiver.onFinished(false);
        }
    }

    /**
     * True from the launch push until onLaunchingCallShown clears it.
     */
    public boolean isAppLaunchedByIncomingCall() { return pendingIncomingCall != null; }

    /**
     * The call that launched the app is on screen: it is not replayed again, and later calls are
     * not launches.
     */
    void onLaunchingCallShown() { pendingIncomingCall = null; }

    private void processIncomingCallAfterAppLaunch(
            Context context,
            Class mainActivity,
            Map<String, String> map)
    {
        Log.d(TAG, "CallKit.processIncomingCallAfterAppLaunch");
        // This overwrites any earlier pending call. An invalid payload sets it to null, and then
        // no notification is shown.
        pendingIncomingCall = CallInfo.fromPayload(map);
        if (pendingIncomingCall != null) {
            var launchIntent = new Intent(context, mainActivity);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This extra marks the launch as coming from an incoming call push.
            launchIntent.putExtra("incoming-call", true);

            CallNotification.showFullScreenNotification(context, launchIntent,
                    pendingIncomingCall.getCallerUserName(), "Incoming Call", null);
        }
    }

    private void processIncomingCall(Map<String, String> map)
    {
        // Payloads that fail the required-field check are dropped without notice.
        var callInfo = CallInfo.fromPayload(map);
        if (callInfo != null)
            notifyVoIpPushReceived(callInfo);
    }

    public interface Listener
    {
        void voIpPushReceived(
                byte[] serverId,
                long roomId,
                long callerUserId,
                long calleeUserId);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);

        // Replays a call that launched the app to a listener that registers later. The call is
        // sent after 100 ms on a timer thread, to every registered listener and not only the new
        // one, unless it has been shown by then.
        if (pendingIncomingCall != null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The field is read once into a local, so the null check and the delivery see
                    // the same call even if it is cleared meanwhile.
                    var incomingCall = pendingIncomingCall;
                    if (incomingCall != null) notifyVoIpPushReceived(incomingCall);
                }
            }, 100);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyVoIpPushReceived(CallInfo callInfo) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // delivery do not affect the current loop.
        for (Listener listener : listeners) {
            listener.voIpPushReceived(
                    callInfo.getServerId(),
                    callInfo.getRoomId(),
                    callInfo.getCallerUserId(),
                    callInfo.getCalleeUserId());
        }
    }

    private static class InstanceHolder {
        private static final CallKit INSTANCE = new CallKit();
    }

    private static final String TAG = "SeltatroClient";
    private static final String CALL_PERMISSION = "android.permission.READ_PHONE_NUMBERS";
    /**
     * The same code must come back in onRequestPermissionsResult for the result to be delivered.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 100;

    private Activity activity = null;
    private CallInfo pendingIncomingCall = null;
    private PermissionResultReceiver permissionResultReceiver = null;
    // Added to and removed from on the main thread while a replay walks it on a timer thread.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
}
