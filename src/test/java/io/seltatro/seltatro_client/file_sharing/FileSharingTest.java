/*
 * Robolectric tests that drive the share screen and the upload path end to end against a local
 * ChatServer. Most tests write a settings profile and a per-profile database through ShareHost,
 * launch ShareActivity with a share intent, pick rooms in its RecyclerView and press send. They
 * then wait on the notification manager or on the server's recorded uploads. Other tests call
 * UploadManager directly against MockWebServer instances, to check redirects, cancellation and the
 * notification actions. The helpers turn the screen into plain strings such as "# Work" or "Random
 * [x]", so a whole list can be compared in one assertion.
 */
package io.seltatro.seltatro_client.file_sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.network.UploadManager;
import io.seltatro.seltatro_client.file_sharing.utility.FileUtils;
import io.seltatro.seltatro_client.host.ChatServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {
    /**
     * The Robolectric application; its files dir holds the shared test files and its cache dir
     * holds the temp folders.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for every test in setUp; profiles point at its host and port, and assertions
     * read its recorded uploads per room id.
     */
    private ChatServer server;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // The password "secret" is what writeWorkProfile("secret") stores, so
        // writeWorkProfile("wrong") is what makes the login fail in the rejected-credentials test.
        server = new ChatServer("ann", "secret");
        server.trustInPlatform(context.getCacheDir());
        notificationManager = context.getSystemService(NotificationManager.class);
        // Started before any test schedules an upload, because the uploads run as WorkManager work
        // (tagged FileUploadWorker further down).
        ShareHost.startWorkManager();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The Qt app's profile "Work" on the chat server, with two direct and two public rooms. */
    private void writeWorkProfile(String password, String... otherLines) throws Exception {
        // The "Work" profile lines come first and any extra profile lines follow, all written as
        // one settings list.
        List<String> lines = new ArrayList<>(List.of(ShareHost.profile("Work", server.host(), server.port(), "ann", password)));
        lines.addAll(List.of(otherLines));
        ShareHost.writeSettings(context, lines.toArray(new String[0]));
        SQLiteDatabase db = ShareHost.createDatabase(context, "Work", "ann", server.host(), server.port());
        // User 1 is ann herself, and her name never appears in the list. The others cover each
        // naming case: a nickname ("Bobby") wins over first and last name, a last name or first
        // name alone is used as it is, and empty properties fall back to the user name "finn".
        ShareHost.addUser(db, 1, "ann", ShareHost.properties("Ann", "Lee", null), null);
        ShareHost.addUser(db, 2, "bob", ShareHost.properties("Bob", "Stone", "Bobby"), null);
        // Carl's avatar is 60x40; the listing test expects the row to show a 40x40 bitmap.
        ShareHost.addUser(db, 3, "carl", ShareHost.properties("Carl", "Cole", null), ShareHost.png(60, 40, Color.RED));
        ShareHost.addUser(db, 4, "dora", ShareHost.properties(null, "Dunn", null), null);
        ShareHost.addUser(db, 5, "eve", ShareHost.properties("Eve", null, null), null);
        ShareHost.addUser(db, 6, "finn", new byte[0], null);
        // Rooms 10 to 14 are direct rooms pairing ann (1) with one other user each; 20 and 21 are
        // public rooms with names.
        ShareHost.addRoom(db, 10, 0, null, 1, 2);
        ShareHost.addRoom(db, 11, 0, null, 1, 3);
        ShareHost.addRoom(db, 12, 0, null, 1, 4);
        ShareHost.addRoom(db, 13, 0, null, 1, 5);
        ShareHost.addRoom(db, 14, 0, null, 1, 6);
        ShareHost.addRoom(db, 20, 1, "Developers");
        ShareHost.addRoom(db, 21, 1, "Random");
        // Message times set the expected order. The direct rooms come first by newest message: 11
        // (3000), 10 (1000), 12, 13, 14. Then come the public rooms: 21 (2000), and then 20, which
        // has no message.
        ShareHost.addMessage(db, 10, 1000);
        ShareHost.addMessage(db, 11, 3000);
        ShareHost.addMessage(db, 12, 900);
        ShareHost.addMessage(db, 13, 800);
        ShareHost.addMessage(db, 14, 700);
        ShareHost.addMessage(db, 21, 2000);
        db.close();
    }

    /**
     * setup() runs create, start and resume. The wait ends when either the room list has its
     * adapter or an error dialog appears, as in the missing-database case. An explicit 480x4000
     * measure and layout follows, because RecyclerView only has children after layout, and rows()
     * reads the children.
     */
    private ShareActivity share(Intent intent) throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.roomListView);
        ShareHost.await(() -> list.getAdapter() != null || ShadowDialog.getLatestDialog() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    /**
     * A single text share, with no stream.
     */
    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private Uri file(String name, String content) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** The rows on screen: profile names as "# name", rooms by name with "[x]" when checked. */
    private static List<String> rows(ShareActivity activity) {
        RecyclerView list = activity.findViewById(R.id.roomListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            TextView profile = row.findViewById(R.id.profileNameView);
            CheckedTextView room = row.findViewById(R.id.textView);
            rows.add(profile != null ? "# " + profile.getText() : room.getText() + (room.isChecked() ? " [x]" : ""));
        }
        return rows;
    }

    /**
     * Matches the room's display text exactly. Throwing AssertionError makes a missing room fail
     * the test with its name rather than a null pointer.
     */
    private static View row(ShareActivity activity, String roomName) {
        RecyclerView list = activity.findViewById(R.id.roomListView);
        for (int i = 0; i < list.getChildCount(); ++i) {
            CheckedTextView room = list.getChildAt(i).findViewById(R.id.textView);
            if (room != null && room.getText().toString().equals(roomName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no room " + roomName);
    }

    /**
     * Clicking the CheckedTextView toggles the room: the search test shows one click checks it and
     * a second unchecks it.
     */
    private static void pick(ShareActivity activity, String roomName) {
        row(activity, roomName).findViewById(R.id.textView).performClick();
    }

    private static boolean sendEnabled(ShareActivity activity) {
        return ((Button) activity.findViewById(R.id.sendButton)).isEnabled();
    }

    /**
     * Returns the first notification whose title matches, or null; await polls it until a
     * notification exists.
     */
    private Notification uploadNotification(String title) {
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void sharedFileAndMessageAreUploadedToEveryPickedRoom() throws Exception {
        writeWorkProfile("secret");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, file("photo.png", "picture bytes"));
        ShareActivity activity = share(intent);
        pick(activity, "Carl Cole");
        pick(activity, "Random");
        ((EditText) activity.findViewById(R.id.messageEdit)).setText("Look at this");

        activity.findViewById(R.id.sendButton).performClick();
        assertTrue(activity.isFinishing());
        ShareHost.await(() -> uploadNotification("Upload finished") != null);

        // Each picked room must receive its own upload with both the message and the file bytes
        // under the file's name.
        for (long room : new long[]{11, 21}) {
            ChatServer.Upload upload = server.uploads(room).get(0);
            assertEquals("Look at this", upload.message);
            assertArrayEquals("picture bytes".getBytes(StandardCharsets.UTF_8), upload.attachments.get("photo.png"));
        }
        Notification finished = uploadNotification("Upload finished");
        assertEquals("photo.png", finished.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dismiss", finished.actions[0].title.toString());
        Intent tap = shadowOf(finished.contentIntent).getSavedIntent();
        // The finished notification opens the app's login link for profile Work and room 11, which
        // is Carl's room.
        assertEquals("seltatro://command?action=login&profile=Work&room=11", tap.getData().toString());
    }

    @Test
    public void sharedTextFollowsTheMessageAfterABlankLine() throws Exception {
        writeWorkProfile("secret");
        ShareActivity activity = share(sendText("https://example.org/page"));
        pick(activity, "Bobby");
        ((EditText) activity.findViewById(R.id.messageEdit)).setText("Read this");

        activity.findViewById(R.id.sendButton).performClick();
        ShareHost.await(() -> !server.uploads(10).isEmpty());

        assertEquals("Read this\n\nhttps://example.org/page", server.uploads(10).get(0).message);
        assertTrue(server.uploads(11).isEmpty());
    }

    @Test
    public void roomsOfActiveProfilesAreListedNewestFirst() throws Exception {
        writeWorkProfile("secret",
                "Home\\isActive=false", "Home\\login\\m_chatServerHost=localhost", "Home\\login\\m_chatServerPort=1",
                "Home\\login\\m_userName=ann", "Home\\login\\m_password=" + ShareHost.scramble("x"),
                "Bad\\isActive=true", "Bad\\login\\m_chatServerHost=localhost", "Bad\\login\\m_chatServerPort=port",
                "Bad\\login\\m_userName=ann", "Bad\\login\\m_password=" + ShareHost.scramble("x"),
                "Partial\\isActive=true", "Partial\\login\\m_chatServerHost=localhost");
        ShareActivity activity = share(sendText("hi"));

        // Ann's own direct room does not appear, and room 20 is last because it has no messages.
        assertEquals(List.of("# Work", "Carl Cole", "Bobby", "Dunn", "Eve", "finn", "Random", "Developers"), rows(activity));
        Bitmap carl = ((BitmapDrawable) ((ImageView) row(activity, "Carl Cole").findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(40, carl.getWidth());
        assertEquals(40, carl.getHeight());
        Bitmap bobby = ((BitmapDrawable) ((ImageView) row(activity, "Bobby").findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // Bobby has no avatar, so his row uses the user_avatar drawable; the public room
        // Developers uses public_room.
        assertTrue(bobby.sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.user_avatar)));
        Bitmap developers = ((BitmapDrawable) ((ImageView) row(activity, "Developers").findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertTrue(developers.sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.public_room)));
    }

    @Test
    public void missingDatabaseShowsAnErrorThatClosesTheScreen() throws Exception {
        ShareHost.writeSettings(context, ShareHost.profile("Lost", "localhost", 1, "ann", "secret"));
        ShareActivity activity = share(sendText("hi"));

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // A one-element array so the lambda can increment it. The loop checks that the close
        // callback runs both when OK is pressed and when the dialog is cancelled.
        int[] closed = {0};
        for (boolean ok : new boolean[]{true, false}) {
            MessageBox.showError(activity, new IOException("Offline"), () -> closed[0]++);
            androidx.appcompat.app.AlertDialog error = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (ok) error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            else error.cancel();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, closed[0]); // once for OK, once for back
    }

    @Test
    public void searchFiltersRoomsAndTapsToggleCheckMarks() throws Exception {
        writeWorkProfile("secret");
        ShareActivity activity = share(sendText("hi"));
        SearchView search = activity.findViewById(R.id.searchView);
        assertFalse(sendEnabled(activity));

        pick(activity, "Random");
        assertTrue(sendEnabled(activity));
        // The query has spaces and capitals, yet still keeps "Random", so the filter must trim and
        // ignore case. The list has to be laid out again before rows() can see the filtered
        // children.
        search.setQuery("  RAN ", false);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.roomListView);
        list.layout(0, 0, 480, 4000);
        // The check mark survives filtering.
        assertEquals(List.of("# Work", "Random [x]"), rows(activity));

        // Unchecking the only picked room turns Send off again.
        pick(activity, "Random");
        assertEquals(List.of("# Work", "Random"), rows(activity));
        assertFalse(sendEnabled(activity));
    }

    @Test
    public void shareActionsDecideWhatThereIsToSend() throws Exception {
        writeWorkProfile("secret");
        ArrayList<Uri> files = new ArrayList<>(List.of(file("a.txt", "a"), file("b.pdf", "b")));
        Intent[] sendable = {
                new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, files.get(0)),
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, files),
        };
        for (Intent intent : sendable) {
            ShareActivity activity = share(intent);
            pick(activity, "Random");
            assertTrue(intent.toString(), sendEnabled(activity));
        }
        // Several streams typed text/plain, an email-typed stream and a VIEW action are all
        // ignored: Send stays off even with a room picked.
        Intent[] ignored = {
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putExtra(Intent.EXTRA_STREAM, files),
                new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_STREAM, files.get(0)),
                new Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"),
        };
        for (Intent intent : ignored) {
            ShareActivity activity = share(intent);
            pick(activity, "Random");
            assertFalse(intent.toString(), sendEnabled(activity));
        }
    }

    @Test
    public void rejectedCredentialsGiveAFailedUploadNotification() throws Exception {
        writeWorkProfile("wrong");
        ShareActivity activity = share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, file("doc.pdf", "pdf")));
        pick(activity, "Random");

        activity.findViewById(R.id.sendButton).performClick();
        ShareHost.await(() -> uploadNotification("Upload failed") != null);

        assertEquals("Dismiss", uploadNotification("Upload failed").actions[0].title.toString());
        assertTrue(server.uploads(21).isEmpty());
    }

    /**
     * Profile "Work" with user ann and password secret, as accepted by setUp's server. Only the
     * port varies, so uploads can be aimed at a MockWebServer.
     */
    private static Credentials credentials(int port) {
        return new Credentials("Work", "localhost", port, null, "ann", "secret", 1);
    }

    @Test
    public void uploadFollowsATemporaryRedirectAndSendsFilesOfUnknownType() throws Exception {
        // The staged server uses the chat server's SSL socket factory, so the client connects to
        // it as it does to the chat server, and it speaks HTTP/1.1 only. Its single reply answers
        // the expect-continue and then sends 307 to the real server for room 21.
        try (MockWebServer staged = new MockWebServer()) {
            staged.useHttps(server.sslSocketFactory(), false);
            staged.setProtocols(List.of(okhttp3.Protocol.HTTP_1_1));
            staged.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE).setResponseCode(307).setHeader("Location",
                    "https://localhost:" + server.port() + "/api/v1/share-files?roomId=21").setBody("Moved"));
            staged.start();

            // "README" has no extension, so its type is unknown; it must still arrive under that
            // name.
            new UploadManager(credentials(staged.getPort())).scheduleFileUpload(context, List.of(21L), "moved",
                    List.of(file("README", "read me")));
            ShareHost.await(() -> uploadNotification("Upload finished") != null);

            // The first request went to the staged server at the share-files path; the upload
            // itself landed on the real server after the redirect.
            RecordedRequest first = staged.takeRequest();
            assertEquals("/api/v1/share-files?roomId=21", first.getPath());
            assertEquals("moved", server.uploads(21).get(0).message);
            assertArrayEquals("read me".getBytes(StandardCharsets.UTF_8), server.uploads(21).get(0).attachments.get("README"));
        }
    }

    @Test
    public void redirectToAnotherHostGetsNoPassword() throws Exception {
        // The second server is plain HTTP on the loopback IP address, a different host from
        // "localhost". The Authorization header must be sent to the staged server and dropped when
        // following the redirect to the other host.
        try (MockWebServer staged = new MockWebServer(); MockWebServer other = new MockWebServer()) {
            staged.useHttps(server.sslSocketFactory(), false);
            staged.setProtocols(List.of(okhttp3.Protocol.HTTP_1_1));
            String otherHost = InetAddress.getLoopbackAddress().getHostAddress();
            other.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE));
            other.start(InetAddress.getLoopbackAddress(), 0);
            staged.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE).setResponseCode(307).setHeader("Location",
                    "http://" + otherHost + ":" + other.getPort() + "/api/v1/share-files?roomId=21"));
            staged.start();

            new UploadManager(credentials(staged.getPort())).scheduleFileUpload(context, List.of(21L), "moved",
                    List.of(file("note.txt", "n")));
            ShareHost.await(() -> uploadNotification("Upload finished") != null);

            assertNotNull(staged.takeRequest().getHeader("Authorization"));
            assertNull(other.takeRequest().getHeader("Authorization"));
        }
    }

    @Test
    public void sharedFileIsCopiedIntoTheTempFolderWhateverItsUriSays() throws Exception {
        file("escape.txt", "kept");
        File sub = new File(context.getFilesDir(), "sub");
        sub.mkdir();
        Uri uri = Uri.parse("file://" + sub.getAbsolutePath() + "/..%2Fescape.txt");
        java.nio.file.Path folder = Files.createTempDirectory(context.getCacheDir().toPath(), "shared");

        File copy = FileUtils.copyFileToTempDirectory(context, uri, folder);
        assertEquals(folder.toFile(), copy.getParentFile());
        assertEquals("kept", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelStopsTheUploadAndDismissRemovesItsNotification() throws Exception {
        try (MockWebServer staged = new MockWebServer()) {
            staged.useHttps(server.sslSocketFactory(), false);
            staged.setProtocols(List.of(okhttp3.Protocol.HTTP_1_1));
            staged.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            staged.start();
            new UploadManager(credentials(staged.getPort())).scheduleFileUpload(context, List.of(21L, 22L), "slow",
                    List.of(file("one.txt", "1"), file("two.txt", "2")));
            ShareHost.await(() -> uploadNotification("Uploading 2 files") != null);

            Notification started = uploadNotification("Uploading 2 files");
            assertEquals("one.txt\ntwo.txt", started.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("seltatro://command?action=login&profile=Work&room=21",
                    shadowOf(started.contentIntent).getSavedIntent().getData().toString());
            // The first action is Cancel. Firing it and idling the main looper must remove every
            // notification and move the upload work to CANCELLED.
            PendingIntent cancel = started.actions[0].actionIntent;
            assertEquals("Cancel", started.actions[0].title.toString());
            cancel.send();
            ShadowLooper.idleMainLooper();

            assertEquals(0, shadowOf(notificationManager).size());
            WorkManager workManager = WorkManager.getInstance(context);
            // getWorkInfosByTag returns a future; get() blocks for it, and any failure is turned
            // into an assertion error so the await does not hide it.
            ShareHost.await(() -> {
                try {
                    return workManager.getWorkInfosByTag(
                            "io.seltatro.seltatro_client.file_sharing.network.FileUploadWorker").get().get(0).getState()
                            == WorkInfo.State.CANCELLED;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        // With the real server, the upload finishes, and the finished notification's first action,
        // Dismiss, removes it, leaving the manager empty.
        new UploadManager(credentials(server.port())).scheduleFileUpload(context, List.of(21L), "fast",
                List.of(file("three.txt", "3")));
        ShareHost.await(() -> uploadNotification("Upload finished") != null);
        uploadNotification("Upload finished").actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
