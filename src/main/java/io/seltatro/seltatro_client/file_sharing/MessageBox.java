package io.seltatro.seltatro_client.file_sharing;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class MessageBox {
    /**
     * Shows nothing, and never calls closeListener, when the exception has no localized message.
     */
    static void showError(Context context, Exception e, CloseListener closeListener){
        String message = e.getLocalizedMessage();
        if(message == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error!");
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> {
            if(closeListener != null)
                closeListener.onClosed();
        });
        // Also covers closing the dialog without the OK button, so the listener runs on back or an
        // outside tap. OK dismisses without cancelling, so the listener runs once either way.
        builder.setOnCancelListener(dialog -> {
            if(closeListener != null)
                closeListener.onClosed();
        });
        builder.create().show();

        Log.e("SeltatroClient", message);
    }

    interface CloseListener{
        void onClosed();
    }
}
