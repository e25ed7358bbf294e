/*
 * Gives the call classes' native methods bodies under Robolectric, each recording its call in
 * NativeHost. onCreated puts a connection into a table keyed by call handle, which getInstance
 * reads, and onCallEnded or onCreateFailed takes it out.
 */
package io.seltatro.seltatro_client.call_kit;

import android.graphics.Bitmap;

import io.seltatro.seltatro_client.NativeHost;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnection;

/**
 * Stand-in for the call part of the Qt native side (see NativeHost): the native methods of the
 * call classes, recorded in NativeHost, and the native side's table of calls, which
 * CallConnection.getInstance reads.
 */
public final class NativeCallHost {
    private static final Map<Long, CallConnection> connections = new ConcurrentHashMap<>();

    private NativeCallHost() {
    }

    public static void reset() {
        connections.clear();
    }

    @Implements(CallConnection.class)
    public static class ShadowCallConnection extends ShadowConnection {
        @RealObject
        private CallConnection realConnection;

        @Implementation
        protected static CallConnection getInstance(long callHandle) {
            return connections.get(callHandle);
        }

        @Implementation
        protected String getUserDisplayName(long serviceHandle, long userHandle) {
            return NativeHost.userDisplayName(userHandle);
        }

        @Implementation
        protected Bitmap getUserImage(long serviceHandle, long userHandle) {
            return NativeHost.userImage(userHandle);
        }

        @Implementation
        protected UUID getCallId(long callHandle) {
            return new UUID(0, callHandle);
        }

        @Implementation
        protected void onCallEnded(long callHandle, long serviceHandle) {
            connections.remove(callHandle);
            NativeHost.record("onCallEnded", callHandle, serviceHandle);
        }

        @Implementation
        protected static void onCreateFailed(long callHandle) {
            connections.remove(callHandle);
            NativeHost.record("onCreateFailed", callHandle);
        }

        @Implementation
        protected void onCreated(long callHandle) {
            connections.put(callHandle, realConnection);
            NativeHost.record("onCreated", callHandle);
        }

        @Implementation
        protected void onStateChanged(long callHandle, int state) {
            NativeHost.record("onStateChanged", callHandle, state);
        }
    }

    @Implements(IncomingCallConnection.class)
    public static class ShadowIncomingCallConnection extends ShadowCallConnection {
        @Implementation
        protected void onCallAccepted(long callHandle, long serviceHandle) {
            NativeHost.record("onCallAccepted", callHandle, serviceHandle);
        }

        @Implementation
        protected void onCallRejected(long callHandle, long serviceHandle) {
            NativeHost.record("onCallRejected", callHandle, serviceHandle);
        }
    }

    @Implements(NativeCallService.class)
    public static class ShadowNativeCallService {
        @Implementation
        protected void startIncomingCall(long serviceHandle, byte[] serverId, long roomId,
                                         long callerUserId, long calleeUserId) {
            NativeHost.record("startIncomingCall", serviceHandle, serverId, roomId, callerUserId, calleeUserId);
        }
    }
}
