/*
 * Wraps an Android telecom Connection for one self-managed call, tied to native code through two
 * opaque handles: the call handle and the service handle. Telecom reports each state change
 * through onStateChanged. That method switches the audio mode, and on disconnect it also releases
 * the proximity wake lock, hides the main activity and tells native code the call ended. It then
 * passes the state to the registered Java listeners and finally to native code. Caller names and
 * images are also fetched from native code, keyed by the service handle.
 */
package io.seltatro.seltatro_client.call_kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/// Base class for connections managing both incoming and outgoing calls.
class CallConnection extends Connection {
    protected CallConnection(
            Context context,
            long callHandle,
            long serviceHandle,
            int videoState)
    {
        this.context = context;
        this.callHandle = callHandle;
        this.serviceHandle = serviceHandle;

        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // The proximity lock turns the screen off while something covers the sensor. Its tag is
        // the runtime class name, so each subclass gets its own tag. Only subclasses acquire it,
        // through acquireScreenWakeLock, and it is released on disconnect.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                this.getClass().getName()
        );

        // A self-managed connection is shown by the app's own UI rather than the system dialer.
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setVideoState(videoState);
    }

    interface Listener
    {
        void onStateChanged(int state);
    }

    void addListener(Listener listener) { listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    String getUserDisplayName(long userHandle) {
        return getUserDisplayName(serviceHandle, userHandle);
    }

    Bitmap getUserImage(long userHandle) {
        var userImage = getUserImage(serviceHandle, userHandle);
        // The image from native code is resized before callers see it.
        return Utility.resizeUserImage(userImage);
    }

    /**
     * Returns 0 while no disconnect cause has been set, the same value as DisconnectCause.UNKNOWN.
     */
    int getDisconnectCauseCode() {
        var cause = getDisconnectCause();
        if (cause != null) return cause.getCode();
        else return 0;
    }

    void setDisconnected(int code) {
        setDisconnected(new DisconnectCause(code));
    }

    protected Context getContext() { return context; }
    protected long getCallHandle() { return callHandle; }
    protected long getServiceHandle() { return serviceHandle; }

    @Override
    public void onAnswer() {
        // Answering from the system only makes the call active. It sends no native accept
        // callback, unlike IncomingCallConnection.setCallAccepted.
        setActive();
    }

    @Override
    public void onReject() {
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void onDisconnect() {
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void onAbort() {
        setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
    }

    @Override
    public void onStateChanged(int state) {
        Log.d("SeltatroClient", "CallConnection.onStateChanged: state = " + state + ", getState = " + getState());
        // MODE_IN_CALL while active and MODE_NORMAL once disconnected. Any other state leaves the
        // audio mode as it is.
        if (state == STATE_ACTIVE) {
            setAudioMode(AudioManager.MODE_IN_CALL);
        } else if (state == STATE_DISCONNECTED) {
            setAudioMode(AudioManager.MODE_NORMAL);
            // releaseScreenWakeLock checks isHeld, so a call that ends without ever going active
            // does not release a lock it never took.
            releaseScreenWakeLock();
            CallKit.hideMainActivityIfLocked(true);
            onCallEnded(callHandle, serviceHandle);
        }

        // Java listeners are called on whichever thread telecom uses, after the local cleanup and
        // before native code hears of the state.
        for (var listener : listeners) {
            listener.onStateChanged(state);
        }

        onStateChanged(callHandle, state);
    }

    /**
     * Acquired with no timeout, so it stays held until the disconnect branch releases it.
     */
    protected void acquireScreenWakeLock() { wakeLock.acquire(); }

    private void releaseScreenWakeLock() {
        if (wakeLock.isHeld()) wakeLock.release();
    }

    private void setAudioMode(int mode) {
        context.getSystemService(AudioManager.class).setMode(mode);
    }

    /**
     * Looks up the Java connection object that belongs to a native call handle.
     */
    static native CallConnection getInstance(long callHandle);
    private native String getUserDisplayName(long serviceHandle, long userHandle);
    private native Bitmap getUserImage(long serviceHandle, long userHandle);
    private native UUID getCallId(long callHandle);
    private native void onCallEnded(long callHandle, long serviceHandle);
    static native void onCreateFailed(long callHandle);
    protected native void onCreated(long callHandle);
    private native void onStateChanged(long callHandle, int state);

    private final Context context;
    private final long callHandle;
    private final long serviceHandle;
    private final PowerManager.WakeLock wakeLock;
    private final List<Listener> listeners = new ArrayList<>();
}
