/*
 * Full-screen UI for an incoming call. start, called from the connection's onShowIncomingCallUi,
 * fetches the caller's name and image from native code and builds an intent carrying the call
 * handle and caller id. It then picks one of three ways to present that intent. onCreate finds the
 * connection again by handle, fills in the views and registers as a state listener. The buttons
 * and the back key accept or reject through the connection, and the activity finishes once the
 * call goes active or disconnects.
 */
package io.seltatro.seltatro_client.call_kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class IncomingCallActivity extends Activity implements CallConnection.Listener {
    public static void start(Context context, long callHandle, long callerHandle) {
        // Get caller's name and image.
        var callConnection = CallConnection.getInstance(callHandle);
        var userName = callConnection.getUserDisplayName(callerHandle);
        var userImage = callConnection.getUserImage(callerHandle);


        // Create the intent to start this activity.
        var intent = new Intent(context, IncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CALL_HANDLE, callHandle);
        intent.putExtra(CALLER_USER_ID, callerHandle);

        // Determine how the incoming call should be presented.
        var callKit = CallKit.getInstance();
        // If a push launched the app, the activity starts directly and the pending launch call is
        // cleared. If the phone is locked, the notification opens the main activity with this
        // intent in its "intent" extra and the lock-screen flags set. Otherwise the notification
        // opens this activity.
        if (callKit.isAppLaunchedByIncomingCall()) {
            // The app was launched by itself due to the incoming call.
            callKit.onLaunchingCallShown();
            // No second notification is posted; processIncomingCallAfterAppLaunch already showed
            // the launch notification.
            context.startActivity(intent);
        } else if (Utility.isPhoneLocked(context)) {
            // The main activity should be launched with a full screen
            // intent which will be presented to the user on top of
            // the phone's lock screen.
            CallKit.updateFlagsToDisplayMainActivityOnLockedScreen();

            // The component comes from the registered main activity's class name.
            var launchIntent = Intent.makeMainActivity(CallKit.getMainActivityComponentName());
            // Pass the incoming call activity intent as an extra of the
            // main activity launch intent.
            launchIntent.putExtra("intent", intent);

            CallNotification.showFullScreenNotification(context, launchIntent, userName, "Seltatro Call", userImage);
        } else {
            CallNotification.showFullScreenNotification(context, intent, userName, "Seltatro Call", userImage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWhenLockedAndTurnScreenOn();

        var intent = getIntent();
        // getLongExtra returns 0 when an extra is missing.
        var callHandle = intent.getLongExtra(CALL_HANDLE, 0);
        var callerHandle = intent.getLongExtra(CALLER_USER_ID, 0);
        // The cast throws ClassCastException if the handle belongs to an outgoing connection.
        callConnection = (IncomingCallConnection)CallConnection.getInstance(callHandle);
        onCreate(callConnection.getUserDisplayName(callerHandle),
                callConnection.getUserImage(callerHandle));
    }

    private void onCreate(String userName, Bitmap userImage) {
        setContentView(R.layout.activity_incoming_call);
        initControls(userName, userImage);
        // The listener is registered only after the views exist, and onDestroy removes it.
        callConnection.addListener(this);
    }

    @SuppressWarnings("deprecation")
    private void showWhenLockedAndTurnScreenOn() {
        var window = getWindow();
        // Deprecated window flags that show the activity over the lock screen, turn the screen on
        // and keep it on while the activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callConnection.removeListener(this);
    }

    private void initControls(String userName, Bitmap userImage) {
        TextView userNameLabel = findViewById(R.id.userNameLabel);
        userNameLabel.setText(userName);

        ImageView userPictureView = findViewById(R.id.userPictureView);
        userPictureView.setImageBitmap(userImage);

        ImageButton endCallButton = findViewById(R.id.endCallButton);
        endCallButton.setOnClickListener(this::onEndCallButtonClicked);

        ImageButton acceptCallButton = findViewById(R.id.acceptCallButton);
        acceptCallButton.setOnClickListener(this::onAcceptCallButtonClicked);
    }

    private void onEndCallButtonClicked(View view) {
        // Rejecting disconnects the call, and the resulting state change finishes this activity.
        callConnection.setCallRejected();
    }

    private void onAcceptCallButtonClicked(View view) {
        callConnection.setCallAccepted();
    }

    @Override
    public void onStateChanged(int state) {
        if (state == CallConnection.STATE_ACTIVE || state == CallConnection.STATE_DISCONNECTED) {
            // State changes arrive on the telecom thread, so finish is posted to the UI thread.
            runOnUiThread(() -> finish());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with back counts as declining the call.
        callConnection.setCallRejected();
        super.onBackPressed();
    }

    private IncomingCallConnection callConnection;

    private static final String CALL_HANDLE = "callHandle";
    private static final String CALLER_USER_ID = "callerUserId";
}
