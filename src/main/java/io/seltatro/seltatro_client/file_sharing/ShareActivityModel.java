/*
 * Wraps a ShareManager and a RoomListModel behind a narrow interface for the share screen.
 * Profiles load asynchronously and are copied into the room list before the caller's completion
 * runs, so the list is already filled when the caller is notified. Change events from the share
 * manager are forwarded to at most one listener.
 */
package io.seltatro.seltatro_client.file_sharing;

import android.app.Activity;
import android.net.Uri;

import io.seltatro.seltatro_client.file_sharing.share_manager.ShareManager;
import io.seltatro.seltatro_client.file_sharing.utility.CompletionListener;

import java.io.IOException;
import java.util.List;

public class ShareActivityModel {
    interface ChangeListener {
        public void onChanged();
    }

    /**
     * Initialized before the constructor body runs, so the constructor can register its change
     * callback on it.
     */
    private final ShareManager shareManager = new ShareManager();
    private final RoomListModel roomListModel;
    private ChangeListener changeListener;

    ShareActivityModel() {
        shareManager.setOnChangeListener(this::onShareManagerChanged);
        roomListModel = new RoomListModel();
    }

    /**
     * The completion may be null. On error the room list is left untouched and the error is passed
     * through.
     */
    void asyncLoadData(Activity context, CompletionListener completion) {
        shareManager.asyncLoadProfiles(context, new CompletionListener() {
            public void onComplete() {
                roomListModel.setItems(shareManager.getProfiles());
                if (completion != null) {
                    completion.onComplete();
                }
            }

            public void onError(Exception error) {
                if (completion != null) {
                    completion.onError(error);
                }
            }
        });
    }

    void setOnChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Both conditions come from the share manager: there must be data to send and rooms must be
     * selected.
     */
    boolean isSendButtonEnabled() {
        return shareManager.hasDataToSend() &&
                shareManager.hasSelectedRooms();
    }

    RoomListModel getRoomListModel() {
        return roomListModel;
    }

    void setMessage(String text) {
        shareManager.setMessage(text);
    }

    void setShareText(String text) {
        shareManager.setShareText(text);
    }

    void addFileUris(List<Uri> uris) {
        shareManager.addFileUris(uris);
    }

    void addFileUri(Uri uri) {
        shareManager.addFileUri(uri);
    }

    void sendData() throws IOException {
        shareManager.sendData();
    }

    /**
     * Changes raised before a listener is set are dropped.
     */
    private void onShareManagerChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }
}
