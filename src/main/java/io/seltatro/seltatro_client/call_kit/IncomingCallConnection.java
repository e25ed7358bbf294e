/*
 * The telecom connection for an incoming call. The constructor records the caller, prepares the
 * ringtone, tells native code the connection exists and moves to ringing. The ringtone plays only
 * in the ringing state. Going active takes the proximity wake lock and clears the call
 * notification, and a disconnect also clears it, before the base class handles the state.
 * setCallAccepted and setCallRejected are the paths the UI uses, and each also notifies native
 * code.
 */
package io.seltatro.seltatro_client.call_kit;

import android.content.Context;
import android.telecom.DisconnectCause;

class IncomingCallConnection extends CallConnection {
    IncomingCallConnection(
            Context context,
            long callHandle,
            long serviceHandle,
            long callerHandle,
            int videoState)
    {
        super(context, callHandle, serviceHandle, videoState);

        callerUserId = callerHandle;

        ringtonePlayer.initializeRingtone(context);

        // Native code learns of the connection before setRinging sends the first state change to
        // it.
        onCreated(callHandle);
        setRinging();
    }

    void setCallAccepted() {
        // The call is made active before native code is told it was accepted. On rejection the
        // order is reversed: native code hears first, then the disconnect follows.
        setActive();
        onCallAccepted(getCallHandle(), getServiceHandle());
    }

    void setCallRejected() {
        onCallRejected(getCallHandle(), getServiceHandle());
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
    }

    /**
     * Used when the permission is denied before any connection exists. It clears a notification a
     * push may have shown and reports the failure by call handle.
     */
    static void onCallPermissionDenied(long callHandle, Context context) {
        CallNotification.dismissCallNotification(context);
        onCreateFailed(callHandle);
    }

    @Override
    public void onShowIncomingCallUi() {
        IncomingCallActivity.start(getContext(), getCallHandle(), callerUserId);
    }

    @Override
    public void onStateChanged(int state) {
        if (state == STATE_RINGING) {
            // Every state other than ringing stops the ringtone, including active and
            // disconnected.
            ringtonePlayer.play();
        } else {
            ringtonePlayer.stop();
        }

        if (state == STATE_ACTIVE) {
            acquireScreenWakeLock();
            dismissCallNotification();
        }

        if (state == STATE_DISCONNECTED) {
            dismissCallNotification();
        }

        super.onStateChanged(state);
    }

    private void dismissCallNotification() {
        CallNotification.dismissCallNotification(getContext());
    }

    private native void onCallAccepted(long callHandle, long serviceHandle);

    private native void onCallRejected(long callHandle, long serviceHandle);

    private final RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
    private final long callerUserId;
}
