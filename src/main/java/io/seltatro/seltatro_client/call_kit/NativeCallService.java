/*
 * The Java side of a native call service, identified by its handle. It listens to CallKit from
 * construction until shutdown. Each outgoing or incoming call first checks the permission, then
 * registers the self-managed phone account if needed, then asks TelecomManager to place or add the
 * call. The call data bundle it sends carries the handles that CallConnectionService reads back.
 * VoIP pushes are forwarded to native code together with this service's handle.
 */
package io.seltatro.seltatro_client.call_kit;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class NativeCallService implements CallKit.Listener {
    public NativeCallService(Context context, long handle) {
        this.context = context;
        this.handle = handle;
        // Registering can set off a replay, 100 ms later, of a pending call that launched the app.
        CallKit.getInstance().addListener(this);
    }

    public void shutdown() {
        CallKit.getInstance().removeListener(this);
    }

    public void startOutgoingCall(long callHandle) {
        CallKit.getInstance().checkPermissions((granted) -> {
            if (granted) {
                // The account is registered lazily, on the first call that is allowed, and only
                // when getPhoneAccount does not find it.
                ensurePhoneAccountRegistered();

                // Create call data.
                var callData = new Bundle();
                callData.putLong("callHandle", callHandle);
                callData.putLong("serviceHandle", handle);

                // Create "extras" bundle.
                var extras = new Bundle();
                // Outgoing call data has to be nested under EXTRA_OUTGOING_CALL_EXTRAS to be
                // expected in the connection request's extras.
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callData);
                extras.putParcelable(
                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        getAccountHandle());

                // Place the call.
                var address = Utility.addressFromCallHandle(callHandle);
                var telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.placeCall(address, extras);
            } else {
                // Permission not granted so notify the native call service that the call failed.
                OutgoingCallConnection.onCallPermissionDenied(callHandle);
            }
        });
    }

    public void startIncomingCall(long callHandle, long callerHandle) {
        CallKit.getInstance().checkPermissions((granted) -> {
            if (granted) {
                ensurePhoneAccountRegistered();

                // Create call data.
                var callData = new Bundle();
                callData.putLong("callHandle", callHandle);
                callData.putLong("serviceHandle", handle);
                // Stored under "callerUserId" but holds the caller handle, which
                // CallConnectionService reads back under that key.
                callData.putLong("callerUserId", callerHandle);

                var telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.addNewIncomingCall(getAccountHandle(), callData);
            } else {
                // Permission not granted so notify the native call service that the call failed.
                IncomingCallConnection.onCallPermissionDenied(callHandle, context);
            }
        });
    }

    private void ensurePhoneAccountRegistered() {
        var accountHandle = getAccountHandle();
        var telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager.getPhoneAccount(accountHandle) == null) {
            // Register a self managed phone account.
            var builder = PhoneAccount.builder(accountHandle, "Seltatro");
            builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
            telecomManager.registerPhoneAccount(builder.build());
        }
    }

    private PhoneAccountHandle getAccountHandle() {
        var componentName = new ComponentName(context, CallConnectionService.class);
        // Built the same way every time, so the lookup in ensurePhoneAccountRegistered finds the
        // account that was registered earlier.
        return new PhoneAccountHandle(componentName, context.getPackageName());
    }

    @Override
    public void voIpPushReceived(
            byte[] serverId,
            long roomId,
            long callerUserId,
            long calleeUserId)
    {
        // The push fields go to native code together with this service's handle.
        startIncomingCall(handle, serverId, roomId, callerUserId, calleeUserId);
    }

    private native void startIncomingCall(
            long serviceHandle,
            byte[] serverId,
            long roomId,
            long callerUserId,
            long calleeUserId);

    private final Context context;
    private final long handle;
}
