/*
 * Shows a modal alert saying that call permission is missing. It has an OK button and a Settings
 * button, which opens this app's system details screen. The caller's listener runs when the dialog
 * goes away by any route.
 */
package io.seltatro.seltatro_client.call_kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionsRequiredDialog {

    public static void show(Activity activity, OnDismissListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Call permission required");
        builder.setMessage("Seltatro doesn't have permission to make calls, please change the permissions settings.");
        builder.setPositiveButton("OK", null);
        builder.setNeutralButton("Settings", (dialog, which) -> {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NEW_TASK lets the settings screen start as its own task, apart from the calling
            // activity's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            i.setData(uri);
            activity.startActivity(i);
        });
        AlertDialog dialog = builder.create();
        // Every AlertDialog button press dismisses the dialog, so this fires after OK, after
        // Settings, and on back or an outside tap; a null listener is allowed.
        dialog.setOnDismissListener((dialog1) -> {
            if(listener != null)
                listener.onDismissed();
        });
        dialog.show();
    }

    public interface OnDismissListener{
        void onDismissed();
    }
}
