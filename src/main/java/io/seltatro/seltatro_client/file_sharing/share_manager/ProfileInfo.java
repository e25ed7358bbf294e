/*
 * Holds one profile's rooms and their selection state, and sends a message with files to the
 * selected rooms. loadFromDatabase reads the rooms from a database whose path is built from the
 * profile name, user name, server host and port. The constructor then hooks every room's change
 * callback to onRoomInfoChanged, which forwards to the single profile listener. sendData collects
 * the ids of selected rooms and passes them, with the message and file URIs, to an UploadManager
 * built from the same credentials.
 */
package io.seltatro.seltatro_client.file_sharing.share_manager;

import android.content.Context;
import android.net.Uri;

import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.database.Database;
import io.seltatro.seltatro_client.file_sharing.database.DatabaseError;
import io.seltatro.seltatro_client.file_sharing.database.DatabaseUtil;
import io.seltatro.seltatro_client.file_sharing.network.UploadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileInfo {
    private final Credentials credentials;
    private final List<RoomInfo> rooms;
    private final Context             context;
    private       ChangeListener      listener;

    /**
     * Any DatabaseError from the path lookup or the load propagates, and no ProfileInfo is
     * created.
     */
    public static ProfileInfo loadFromDatabase(Context context, Credentials credentials) throws DatabaseError {
        List<RoomInfo> rooms = Database.loadAllRooms(
                DatabaseUtil.getDatabasePath(
                        context,
                        credentials.getProfileName(),
                        credentials.getUserName(),
                        credentials.getServerHost(),
                        credentials.getServerPort()),
                context,
                credentials.getUserName());
        return new ProfileInfo(
                context,
                credentials,
                rooms
        );
    }

    public ProfileInfo(Context context, Credentials credentials, List<RoomInfo> rooms) {
        this.context     = context;
        this.credentials = credentials;
        this.rooms       = rooms;

        // Wiring happens only here, so only rooms in the list at construction report changes. Each
        // room holds one listener, so this replaces any earlier one.
        for (RoomInfo roomInfo : rooms) {
            roomInfo.setOnChangeListener(this::onRoomInfoChanged);
        }
    }

    void setOnChangeListener(ChangeListener changeListener) {
        this.listener = changeListener;
    }

    public String getProfileName() {
        return credentials.getProfileName();
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public  List<RoomInfo> getRooms() {
        return rooms;
    }

    public boolean hasSelectedRooms() {
        for (RoomInfo roomInfo : rooms) {
            if (roomInfo.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void sendData(String message, List<Uri> fileUris) throws IOException {
        List<Long> roomIds = new ArrayList<>();
        for (RoomInfo roomInfo : rooms) {
            if (roomInfo.isSelected()) {
                roomIds.add(roomInfo.getRoomId());
            }
        }

        // With no room selected, nothing is uploaded and no exception is thrown.
        if (!roomIds.isEmpty()) {
            sendDataToRooms(roomIds, message, fileUris);
        }
    }

    private void sendDataToRooms(List<Long> roomIds, String message, List<Uri> fileUris) throws IOException {
        // Start the upload process
        UploadManager uploadManager = new UploadManager(credentials);
        try {
            uploadManager.scheduleFileUpload(context, roomIds, message, fileUris);
        }
        catch (IOException ex) {
            // The failure is printed and then rethrown, so callers of sendData still see it.
            ex.printStackTrace();
            throw ex;
        }
    }

    private void onRoomInfoChanged() {
        // The listener is optional; until setOnChangeListener runs, room changes are dropped.
        if (listener != null) {
            listener.onChanged();
        }
    }

    public interface ChangeListener {
        void onChanged();
    }
}
