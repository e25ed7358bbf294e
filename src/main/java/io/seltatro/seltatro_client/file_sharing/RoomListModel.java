/*
 * Flattens a list of profiles into rows for the share screen: each profile gives a name row
 * followed by those of its rooms that pass the current filter. Setting either the profiles or the
 * filter rebuilds the whole list and then tells the one registered listener.
 */
package io.seltatro.seltatro_client.file_sharing;

import io.seltatro.seltatro_client.file_sharing.share_manager.ProfileInfo;
import io.seltatro.seltatro_client.file_sharing.share_manager.RoomInfo;

import java.util.ArrayList;
import java.util.List;

class RoomListModel {
    interface DataChangeListener {
        void onDataChanged();
    }

    private final List<RoomListItem> items = new ArrayList<>();
    private DataChangeListener dataChangeListener;
    private List<ProfileInfo> profiles;
    private String filter = "";

    RoomListModel() {
    }

    void setOnDataChangedListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    void setItems(List<ProfileInfo> profiles) {
        this.profiles = profiles;
        updateItems();
    }

    RoomListItem getItem(int index) {
        return items.get(index);
    }

    int getItemCount() {
        return items.size();
    }

    void setFilter(String filter) {
        // Normalized once here, so matching only has to lowercase the room name: "  Work " becomes
        // "work" and matches "My Work Room". A null filter clears filtering.
        if (filter != null)
            this.filter = filter.trim().toLowerCase();
        else
            this.filter = "";
        updateItems();
    }

    private boolean matchesFilter(RoomInfo roomInfo) {
        if (filter.isEmpty())
            return true;
        else
            return roomInfo.getDisplayName().toLowerCase().contains(filter);
    }

    private void updateItems() {
        items.clear();
        for (ProfileInfo profileInfo : profiles) {
            ProfileNameItem item = new ProfileNameItem(profileInfo.getProfileName());
            // The profile's name row is added even when none of its rooms match the filter.
            items.add(item);
            for (RoomInfo roomInfo : profileInfo.getRooms()) {
                if (matchesFilter(roomInfo)) {
                    RoomItem roomItem = new RoomItem(roomInfo);
                    items.add(roomItem);
                }
            }
        }
        notifyDataChanged();
    }

    private void notifyDataChanged() {
        // Reads the listener once into a local, then null-checks it, so a model with no listener
        // rebuilds silently.
        DataChangeListener listener = this.dataChangeListener;
        if (listener != null)
            listener.onDataChanged();
    }
}
