/*
 * Telecom calls this service after NativeCallService places a call or adds an incoming one. It
 * reads the native handles back from the request extras and builds an OutgoingCallConnection or
 * IncomingCallConnection. When telecom cannot create the connection, it reports the failure to
 * native code by call handle.
 */
package io.seltatro.seltatro_client.call_kit;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

/**
 * Android telecom service which creates the connections for outgoing
 * and incoming calls.
 */
public class CallConnectionService extends ConnectionService {
    @Override
    public Connection onCreateOutgoingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request)
    {
        var extras = request.getExtras();
        // Bundle.getLong returns 0 for a missing key. The key names must match the ones
        // NativeCallService writes into its call data bundle.
        var callHandle = extras.getLong("callHandle");
        var serviceHandle = extras.getLong("serviceHandle");
        return new OutgoingCallConnection(this, callHandle, serviceHandle, request.getVideoState());
    }

    @Override
    public void onCreateOutgoingConnectionFailed(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request)
    {
        var extras = request.getExtras();
        var callHandle = extras.getLong("callHandle");
        // No connection object exists here, so only the call handle is passed on to native code.
        OutgoingCallConnection.onCreateFailed(callHandle);
    }

    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request)
    {
        var extras = request.getExtras();
        var callHandle = extras.getLong("callHandle");
        var serviceHandle = extras.getLong("serviceHandle");
        // The "callerUserId" key carries the caller handle that
        // NativeCallService.startIncomingCall stored. It is passed on as callerHandle.
        var callerHandle = extras.getLong("callerUserId");
        return new IncomingCallConnection(this, callHandle, serviceHandle, callerHandle, request.getVideoState());
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request)
    {
        var extras = request.getExtras();
        var callHandle = extras.getLong("callHandle");
        IncomingCallConnection.onCreateFailed(callHandle);
    }
}
