package io.seltatro.seltatro_client.call_kit;

import android.content.Context;

/**
 * Connection for a call this device places. It asks for a ringback tone and starts in the dialing
 * state.
 */
class OutgoingCallConnection extends CallConnection{

    OutgoingCallConnection(Context context, long roomID, long callHandle, int callType) {
        super(context, roomID, callHandle, callType);

        // Set connection properties.
        setRingbackRequested(true);
        // Reports the room's connection as created before the state moves to dialing.
        onCreated(roomID);
        setDialing();
    }

    /**
     * Reports connection creation for the room as failed when call permission is refused.
     */
    static void onCallPermissionDenied(long roomID){
        onCreateFailed(roomID);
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
