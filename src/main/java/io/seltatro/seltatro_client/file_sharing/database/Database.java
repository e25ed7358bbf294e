/*
 * Opens the local SQLite database and builds the list of rooms that can receive a share: direct
 * rooms with other active users, followed by public rooms. Each group is ordered by its newest
 * text message. Each room gets a circular picture decoded from its stored image data, or a bundled
 * default when there is none. Direct rooms are named from the other user's serialized properties
 * through UserPropertiesScanner, with the user name as fallback.
 */
package io.seltatro.seltatro_client.file_sharing.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.seltatro.seltatro_client.file_sharing.R;
import io.seltatro.seltatro_client.file_sharing.share_manager.RoomInfo;
import io.seltatro.seltatro_client.file_sharing.utility.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class Database {
    private final SQLiteDatabase database;

    /**
     * Flag 0 is SQLiteDatabase.OPEN_READWRITE without the create flag, so the file must already
     * exist. The caller is responsible for calling close().
     */
    public Database(String path) {
        this.database = SQLiteDatabase.openDatabase(
                path,
                null,
                0
        );
    }

    public void close() {
        database.close();
    }

    /**
     * Direct rooms are rooms with ROOM_TYPE 0 linked to a user whose ACCOUNT_STATUS is 0 and whose
     * name differs from currentUserName. This drops the current user's own membership row, so each
     * room is named after the other user.
     */
    public List<RoomInfo> loadAllRooms(Context context, String currentUserName) {
        List<RoomInfo> rooms = new ArrayList<>();
        // Direct chat rooms
        Bitmap defaultUserPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_avatar);
        // The subquery finds each room's latest CREATED_UTC_MILLIS. Rooms without messages get
        // NULL, which SQLite sorts last under DESC. The CREATED column is used only for ordering
        // and is never read.
        Cursor cursorDirect = database.rawQuery(
                "SELECT " +
                        "USER_TO_ROOM_RELATION.ROOM_ID, " +
                        "USER_NAME, " +
                        "USER.PROPERTIES, " +
                        "IMAGE_DATA, " +
                        "MESSAGES.CREATED " +
                    "FROM USER " +
                    "JOIN USER_TO_ROOM_RELATION ON USER.USER_ID = USER_TO_ROOM_RELATION.USER_ID " +
                    "LEFT JOIN USER_PICTURE ON USER.USER_ID = USER_PICTURE.USER_ID " +
                    "LEFT JOIN (" +
                        "SELECT USER_ID, ROOM_ID, MAX(CREATED_UTC_MILLIS) AS CREATED " +
                        "FROM TEXT_MESSAGE " +
                        "GROUP BY ROOM_ID" +
                    ") AS MESSAGES " +
                        "ON USER_TO_ROOM_RELATION.ROOM_ID = MESSAGES.ROOM_ID " +
                    "WHERE ACCOUNT_STATUS = 0 AND " +
                        "USER_NAME != ? AND " +
                        "USER_TO_ROOM_RELATION.ROOM_ID IN (SELECT ROOM_ID FROM ROOM WHERE ROOM_TYPE = 0) " +
                    "ORDER BY MESSAGES.CREATED DESC",
                new String[] {currentUserName}
        );
        // Columns are read by their position in the SELECT list, so reordering the query changes
        // these indices.
        while (cursorDirect.moveToNext()) {
            long roomId = cursorDirect.getLong(0);
            String userName = cursorDirect.getString(1);
            byte[] userProperties = cursorDirect.getBlob(2);
            byte[] userPictureData = cursorDirect.getBlob(3);

            // Falls back to userName when the properties hold no first name, last name or
            // nickname.
            String roomName = displayNameFromUserProperties(userProperties, userName);
            Bitmap userPicture = makeCircularPictureFromPictureData(userPictureData);
            // Rooms with a missing or empty picture share the single default bitmap decoded above,
            // rather than each getting a new one.
            if (userPicture == null) {
                userPicture = defaultUserPicture;
            }
            RoomInfo roomInfo = new RoomInfo(roomId, roomName, userPicture);
            rooms.add(roomInfo);
        }
        cursorDirect.close();

        // Public rooms
        Bitmap defaultRoomPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.public_room);
        // Public rooms have ROOM_TYPE 1 and are not filtered by membership. They are appended
        // after all direct rooms, so each group is sorted only within itself.
        Cursor cursorPublic = database.rawQuery(
                "SELECT " +
                        "ROOM.ROOM_ID, " +
                        "ROOM_NAME, " +
                        "ROOM_PICTURE.IMAGE_DATA, " +
                        "MESSAGES.CREATED " +
                        "FROM ROOM " +
                        "LEFT JOIN ROOM_PICTURE ON ROOM.ROOM_ID = ROOM_PICTURE.ROOM_ID " +
                        "LEFT JOIN (" +
                            "SELECT ROOM_ID, MAX(CREATED_UTC_MILLIS) AS CREATED " +
                            "FROM TEXT_MESSAGE " +
                            "GROUP BY ROOM_ID" +
                        ") AS MESSAGES " +
                            "ON ROOM.ROOM_ID = MESSAGES.ROOM_ID " +
                        "WHERE ROOM_TYPE = 1 " +
                        "ORDER BY MESSAGES.CREATED DESC",
                null
        );
        while (cursorPublic.moveToNext()) {
            long roomId = cursorPublic.getLong(0);
            String roomName = cursorPublic.getString(1);
            byte[] roomPictureData = cursorPublic.getBlob(2);
            Bitmap roomPicture = makeCircularPictureFromPictureData(roomPictureData);
            if (roomPicture == null) {
                roomPicture = defaultRoomPicture;
            }
            RoomInfo roomInfo = new RoomInfo(roomId, roomName, roomPicture);
            rooms.add(roomInfo);
        }
        cursorPublic.close();

        return rooms;
    }

    /**
     * Opens the database at databasePath for a single load and closes it afterwards.
     */
    static public List<RoomInfo> loadAllRooms(String databasePath, Context context, String currentUserName) {
        Database db = new Database(databasePath);
        List<RoomInfo> rooms = db.loadAllRooms(context, currentUserName);
        db.close();
        return rooms;
    }

    /**
     * Returns null for a null or empty blob so the caller can substitute its default picture.
     */
    private static Bitmap makeCircularPictureFromPictureData(byte[] pictureData) {
        if (pictureData != null && pictureData.length > 0) {
            Bitmap picture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            picture = BitmapUtil.createCircularBitmap(picture);
            return picture;
        }
        return null;
    }

    private static String displayNameFromUserProperties(byte[] userProperties, String userName) {
        UserPropertiesScanner scanner = new UserPropertiesScanner(userProperties, userProperties.length);
        return scanner.userDisplayName(userName);
    }
}
