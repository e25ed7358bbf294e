/*
 * Turns the string map of a VoIP push payload into typed call fields. The caller id, callee id and
 * room id are required, and a missing one makes fromPayload return null. The caller name and the
 * server id are optional and stay null when absent. The server id arrives as a hex string and is
 * decoded to bytes.
 */
package io.seltatro.seltatro_client.call_kit;

import android.util.Log;

import java.util.Map;

/**
 * POJO for parsing the call information sent via VoIP push
 * payload and passing it to the native code.
 */
class CallInfo {
    CallInfo(
            long callerUserId,
            String callerUserName,
            long calleeUserId,
            long roomId,
            byte[] serverId) {
        this.callerUserId = callerUserId;
        this.callerUserName = callerUserName;
        this.calleeUserId = calleeUserId;
        this.roomId = roomId;
        this.serverId = serverId;
    }

    long getCalleeUserId() { return calleeUserId; }
    long getCallerUserId() { return callerUserId; }
    String getCallerUserName() { return callerUserName; }
    long getRoomId() { return roomId; }
    /**
     * Returns the array itself, so callers share it with this object.
     */
    byte[] getServerId() { return serverId; }

    static CallInfo fromPayload(Map<String, String> notificationData) {
        // Optional; a payload without a name yields a CallInfo whose name is null.
        var callerUserName = notificationData.get(CALLER_USER_NAME_KEY);

        var callerUserIdString = notificationData.get(CALLER_USER_ID_KEY);
        // All three required keys are checked before any parsing, so a missing key gives null
        // rather than an exception.
        if (callerUserIdString == null) return null;

        var calleeUserIdString = notificationData.get(CALLEE_USER_ID_KEY);
        if (calleeUserIdString == null) return null;

        var roomIdString = notificationData.get(ROOM_ID_KEY);
        if (roomIdString == null) return null;

        var serverIdString = notificationData.get(SERVER_ID_KEY);
        byte[] serverId = null;
        if (serverIdString != null) {
            Log.d(TAG, "VoIP push payload - serverId: " + serverIdString);
            // Only present values are decoded; otherwise serverId stays null.
            serverId = Utility.decodeHexString(serverIdString);
        }

        // Only absent keys are turned into null. A value that is present but not numeric makes
        // Long.parseLong throw NumberFormatException out of fromPayload.
        var callerUserId = Long.parseLong(callerUserIdString);
        var calleeUserId = Long.parseLong(calleeUserIdString);
        var roomId = Long.parseLong(roomIdString);

        return new CallInfo(callerUserId, callerUserName, calleeUserId, roomId, serverId);
    }

    private static final String TAG = "SeltatroClient";
    private static final String SERVER_ID_KEY = "serverId";
    private static final String ROOM_ID_KEY = "roomId";
    private static final String CALLEE_USER_ID_KEY = "calleeUserId";
    private static final String CALLER_USER_ID_KEY = "callerUserId";
    private static final String CALLER_USER_NAME_KEY = "callerUserName";

    private final byte[] serverId;
    private final long roomId;
    private final long calleeUserId;
    private final long callerUserId;
    private final String callerUserName;
}
