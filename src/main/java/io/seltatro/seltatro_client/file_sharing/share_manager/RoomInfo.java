/*
 * Describes one selectable room. Its id, display name and avatar are fixed at construction, and a
 * selection flag reports changes to one optional listener.
 */
package io.seltatro.seltatro_client.file_sharing.share_manager;

import android.graphics.Bitmap;

public class RoomInfo {
    private final long   roomId;
    private final String displayName;
    private final Bitmap avatar;
    private boolean      isSelected;
    private ChangeListener listener;

    public RoomInfo(long roomId, String displayName, Bitmap avatar) {
        this.roomId      = roomId;
        this.displayName = displayName;
        this.avatar      = avatar;
    }

    void setOnChangeListener(ChangeListener changeListener) {
        listener = changeListener;
    }

    public long getRoomId() {
        return roomId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        // The listener fires only on a real change: calling setSelected(true) twice calls it once,
        // and setSelected(false) on an unselected room never calls it.
        if (isSelected != selected) {
            isSelected = selected;

            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public interface ChangeListener {
        void onChanged();
    }
}
