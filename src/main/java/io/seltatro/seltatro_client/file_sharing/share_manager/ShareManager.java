/*
 * Holds what the user is about to share (a message, shared text and file URIs) together with the
 * profiles it will go to, and tells one listener whenever any of these change. asyncLoadProfiles
 * reads credentials and per-profile database state on a background thread, then swaps in the new
 * list on the UI thread and routes each profile's changes to the same listener. sendData joins the
 * message and shared text and passes the result, with every file URI, to each loaded profile's
 * sendData.
 */
package io.seltatro.seltatro_client.file_sharing.share_manager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.credentials.CredentialsLoader;
import io.seltatro.seltatro_client.file_sharing.database.DatabaseError;
import io.seltatro.seltatro_client.file_sharing.utility.CompletionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {
    /**
     * Replaced only inside the UI-thread callback of asyncLoadProfiles; getProfiles returns this
     * live list, not a copy.
     */
    private final List<ProfileInfo> profiles = new ArrayList<>();
    private final List<Uri> fileUris = new ArrayList<>();
    private String message;
    private String shareText;
    /**
     * A single listener: setting a new one replaces the old one, and null turns notifications off.
     */
    private ChangeListener changeListener;

    private void onProfileInfoChanged() {
        notifyChanged();
    }

    public interface ChangeListener {
        void onChanged();
    }

    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    public boolean hasDataToSend() {
        if ((message != null && !message.isEmpty()) ||
                (shareText != null && !shareText.isEmpty())) {
            return true;
        }

        // With no message and no text, the data still counts as sendable once any file URI has
        // been added.
        return !fileUris.isEmpty();
    }

    public boolean hasSelectedRooms() {
        for (ProfileInfo profile : profiles) {
            if (profile.hasSelectedRooms()) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    public List<ProfileInfo> getProfiles() {
        return profiles;
    }

    public void setMessage(@NonNull String message) {
        this.message = message;
        notifyChanged();
    }

    public void setShareText(@NonNull String shareText) {
        this.shareText = shareText;
        notifyChanged();
    }

    public void addFileUris(@NonNull List<Uri> fileUris) {
        this.fileUris.addAll(fileUris);
        notifyChanged();
    }

    public void addFileUri(@NonNull Uri fileUri) {
        this.fileUris.add(fileUri);
        notifyChanged();
    }

    public void sendData() throws IOException {
        // Message "Hi" and share text "link" give "Hi\n\nlink"; with no message only "link" is
        // sent, and with neither, an empty string goes out with the files.
        String messageToSend = message == null ? "" : message;
        if (shareText != null) {
            if (!messageToSend.isEmpty())
                messageToSend += "\n\n";

            messageToSend += shareText;
        }

        // An IOException from one profile propagates at once, so later profiles in the list are
        // not reached.
        for (ProfileInfo profile : profiles) {
            profile.sendData(messageToSend, fileUris);
        }
    }

    public void asyncLoadProfiles(@NonNull Activity activity, @Nullable CompletionListener completionListener) {
        // Loading reads a file and the database off the UI thread, and the results are applied
        // only inside runOnUiThread, so the list is modified on the UI thread.
        new Thread(() -> {
            try {
                List<ProfileInfo> profiles = loadAllProfiles(activity);

                activity.runOnUiThread(() -> {
                    // Clearing first makes a reload replace the list rather than append to it; the
                    // completion callback runs before the change notification.
                    this.profiles.clear();
                    for (ProfileInfo profile : profiles) {
                        profile.setOnChangeListener(this::onProfileInfoChanged);
                        this.profiles.add(profile);
                    }

                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                    notifyChanged();
                });
            } catch (IOException | DatabaseError e) {
                // On failure the existing profiles stay as they were, and only the completion
                // listener hears of it; the change listener is not called.
                activity.runOnUiThread(() -> {
                    if (completionListener != null) {
                        completionListener.onError(e);
                    }
                });
            }
        }).start();
    }

    @NonNull
    private List<ProfileInfo> loadAllProfiles(@NonNull Context context) throws IOException, DatabaseError {
        List<Credentials> credentials = CredentialsLoader.loadAllCredentials(context);

        List<ProfileInfo> profiles = new ArrayList<>();
        for (Credentials cred : credentials) {
            // A DatabaseError for one profile aborts the whole load, so no partial list is
            // published.
            ProfileInfo profile = ProfileInfo.loadFromDatabase(context, cred);
            profiles.add(profile);
        }

        return profiles;
    }
}
