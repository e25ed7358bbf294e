/*
 * Prepares on disk the input the Qt app would leave for the file-sharing code, and starts what
 * Robolectric does not. Lines from profile(), whose password is encoded by scramble(), go to one
 * fixed settings file through writeSettings. createDatabase builds a profile's database at a path
 * made from profile, user, host and port, and returns the open handle the add methods then fill,
 * with properties() and png() giving the blobs for user rows. startWorkManager clears leftover
 * singletons before re-running the startup provider, and await pumps the main looper until a
 * condition holds.
 */
package io.seltatro.seltatro_client.file_sharing;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the file-sharing runs: the input the Qt app writes (its settings file and a
 * profile's client database) and the start of WorkManager, which Robolectric leaves to the host.
 */
public final class ShareHost {
    private ShareHost() {
    }

    /** Scrambles a password the way the Qt app stores it (PasswordDecoder reads it back). */
    public static String scramble(String password) {
        Random keygen = new Random(0);
        int factor = 8748904;
        StringBuilder chunks = new StringBuilder();
        for (char character : password.toCharArray()) {
            // Each seed is the previous draw, so the offsets depend only on a character's
            // position: every password of the same length is shifted by the same numbers.
            keygen.setSeed(factor);
            factor = keygen.nextInt();
            // Math.abs of a remainder by 65536 lies in 0..65535, so with a char the sum stays at
            // most 131070, which needs at most four base-36 digits; its length is therefore a
            // single base-36 digit written before the value.
            String value = Integer.toString(character + Math.abs(factor % 65536), 36);
            chunks.append(Integer.toString(value.length(), 36)).append(value);
        }
        // The whole string is reversed, prefixes and digits alike, so a reader must reverse it
        // before splitting it by the length digits; an empty password gives an empty string.
        return chunks.reverse().toString();
    }

    /**
     * Lines are joined by single newlines with none at the end; missing folders are created and
     * any earlier file is replaced.
     */
    public static void writeSettings(Context context, String... lines) throws IOException {
        File file = new File(context.getFilesDir(), "settings/Seltatro/Seltatro Client.conf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Settings lines of one active profile. */
    public static String[] profile(String name, String host, int port, String user, String password) {
        // Qt-style keys: a group header, then each key prefixed with the group name and one
        // backslash (the doubled backslash in the literal is one character), so profile Work with
        // port 443 gives the line Work\login\m_chatServerPort=443.
        return new String[]{"[" + name + "]", name + "\\isActive=true",
                name + "\\login\\m_chatServerHost=" + host, name + "\\login\\m_chatServerPort=" + port,
                name + "\\login\\m_userName=" + user, name + "\\login\\m_password=" + scramble(password)};
    }

    /** Creates the profile's empty client database with the tables the app reads. */
    public static SQLiteDatabase createDatabase(Context context, String profile, String user, String host, int port) {
        File dir = new File(context.getFilesDir(), "cache/" + profile + "_" + user + "@" + host + "_" + port);
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "database_v3.db"), null);
        db.execSQL("CREATE TABLE USER (USER_ID INTEGER PRIMARY KEY, USER_NAME TEXT, PROPERTIES BLOB, ACCOUNT_STATUS INTEGER)");
        db.execSQL("CREATE TABLE USER_TO_ROOM_RELATION (USER_ID INTEGER, ROOM_ID INTEGER)");
        db.execSQL("CREATE TABLE USER_PICTURE (USER_ID INTEGER, IMAGE_DATA BLOB)");
        db.execSQL("CREATE TABLE ROOM (ROOM_ID INTEGER PRIMARY KEY, ROOM_TYPE INTEGER, ROOM_NAME TEXT)");
        db.execSQL("CREATE TABLE ROOM_PICTURE (ROOM_ID INTEGER, IMAGE_DATA BLOB)");
        db.execSQL("CREATE TABLE TEXT_MESSAGE (USER_ID INTEGER, ROOM_ID INTEGER, CREATED_UTC_MILLIS INTEGER)");
        return db;
    }

    /**
     * USER_ID is the primary key, so a repeated id makes SQLiteDatabase.insert return -1 instead
     * of throwing; a picture row is written only when bytes are given.
     */
    public static void addUser(SQLiteDatabase db, long userId, String userName, byte[] properties, byte[] picture) {
        ContentValues user = new ContentValues();
        user.put("USER_ID", userId);
        user.put("USER_NAME", userName);
        user.put("PROPERTIES", properties);
        user.put("ACCOUNT_STATUS", 0);
        db.insert("USER", null, user);
        if (picture != null) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", userId);
            values.put("IMAGE_DATA", picture);
            db.insert("USER_PICTURE", null, values);
        }
    }

    /** A direct room (type 0) between the given users, or a public room (type 1) with a name. */
    public static void addRoom(SQLiteDatabase db, long roomId, int type, String name, long... userIds) {
        ContentValues room = new ContentValues();
        room.put("ROOM_ID", roomId);
        room.put("ROOM_TYPE", type);
        room.put("ROOM_NAME", name);
        db.insert("ROOM", null, room);
        // One relation row per id, with no key on the table, so a repeated id gives repeated rows.
        for (long userId : userIds) {
            ContentValues relation = new ContentValues();
            relation.put("USER_ID", userId);
            relation.put("ROOM_ID", roomId);
            db.insert("USER_TO_ROOM_RELATION", null, relation);
        }
    }

    public static void addMessage(SQLiteDatabase db, long roomId, long createdMillis) {
        ContentValues message = new ContentValues();
        message.put("USER_ID", 1);
        message.put("ROOM_ID", roomId);
        message.put("CREATED_UTC_MILLIS", createdMillis);
        db.insert("TEXT_MESSAGE", null, message);
    }

    /** USER.PROPERTIES: entries of type 4 with a 16-bit key; name values are typed strings (26). */
    public static byte[] properties(String firstName, String lastName, String nickname) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeEntry(out, (short) 7, new byte[]{1, 2, 3});
        writeName(out, (short) 2, firstName);
        writeName(out, (short) 4, lastName);
        writeName(out, (short) 5, nickname);
        return out.toByteArray();
    }

    private static void writeName(ByteArrayOutputStream out, short key, String value) {
        if (value == null) {
            return;
        }
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // The value is 5 bytes longer than the text: a type byte and a little-endian count of
        // UTF-8 bytes, not characters.
        writeEntry(out, key, ByteBuffer.allocate(5 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 26).putInt(text.length).put(text).array());
    }

    private static void writeEntry(ByteArrayOutputStream out, short key, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 4).putShort(key).put((byte) 0).putInt(value.length).array());
        out.writeBytes(value);
    }

    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts WorkManager the way Android starts the app's androidx.startup provider. */
    public static void startWorkManager() throws Exception {
        // Static fields keep their values for as long as the class stays loaded; clearing these
        // and AppInitializer's instance lets the provider initialize everything again instead of
        // finding an earlier run's objects.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field appInitializer = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        appInitializer.setAccessible(true);
        appInitializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "io.seltatro.seltatro_client.androidx-startup");
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Robolectric's clock stands still, so the wait is counted in real sleeps.
        for (int wait = 0; !condition.getAsBoolean(); ++wait) {
            // Up to about 1500 rounds of 20 ms, roughly 30 seconds of sleep, before failing; the
            // condition is checked before each round, so one that already holds returns at once.
            if (wait > 1500) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
