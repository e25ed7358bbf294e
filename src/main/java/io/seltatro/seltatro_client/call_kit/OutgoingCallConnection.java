package io.seltatro.seltatro_client.call_kit;

import android.content.Context;

/**
 * Connection for a call this device places. It asks for a ringback tone and starts in the dialing
 * state.
 */
class OutgoingCallConnection extends CallConnection{

    OutgoingCallConnection(Context context, long callHandle, long serviceHandle, int videoState) {
        super(context, callHandle, serviceHandle, videoState);

        // Set connection properties.
        setRingbackRequested(true);
        // Reports the call's connection as created before the state moves to dialing.
        onCreated(callHandle);
        setDialing();
    }

    /**
     * Reports connection creation for the call as failed when call permission is refused.
     */
    static void onCallPermissionDenied(long callHandle){
        onCreateFailed(callHandle);
    }

    @Override
    public void onStateChanged(int state) {
        // Base handling runs first; the screen wake lock is only taken on entering the dialing
        // state.
        super.onStateChanged(state);
        if(state == STATE_DIALING)
            acquireScreenWakeLock();
    }
}
