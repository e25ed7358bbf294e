/*
 * List entry wrapping one room. Every getter and setSelected forwards to the RoomInfo, so a
 * selection made through this item is stored on the room info itself.
 */
package io.seltatro.seltatro_client.file_sharing;

import android.graphics.Bitmap;

import io.seltatro.seltatro_client.file_sharing.share_manager.RoomInfo;

public class RoomItem extends RoomListItem {
    final RoomInfo roomInfo;

    public RoomItem(RoomInfo roomInfo) {
        super(ROOM_ITEM);
        this.roomInfo = roomInfo;
    }

    Bitmap getAvatar(){
        return roomInfo.getAvatar();
    }

    String getRoomName(){
        return roomInfo.getDisplayName();
    }

    boolean isSelected(){
        return roomInfo.isSelected();
    }

    void setSelected(boolean selected){
        roomInfo.setSelected(selected);
    }
}
