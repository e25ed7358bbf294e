/*
 * Drives the push path from a Firebase message to what the user or the native side sees, plus the
 * storages and hash helpers that path relies on. setUp gives each test a fresh random AES key,
 * hands it to a receiver created through NativeHost with handle 31, and starts MessagingService.
 * Tests then call onMessageReceived directly and read the result from the NotificationManager
 * shadow or from the calls NativeHost recorded. encrypt uses the same key, so a test that swaps
 * the receiver's key makes its pushes undecryptable.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import io.seltatro.seltatro_client.MainActivity;
import io.seltatro.seltatro_client.NativeHost;
import io.seltatro.seltatro_client.call_kit.CallKit;
import io.seltatro.seltatro_client.call_kit.NativeCallService;
import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.credentials.CredentialsStorage;
import io.seltatro.seltatro_client.file_sharing.utility.HashCalculator;
import io.seltatro.seltatro_client.host.AndroidKeyStoreStandIn;
import io.seltatro.seltatro_client.host.ChatServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Pushes name this server in hex text: bytes 0a, 1b, 2c read as 0a1b2c, and the typed-push
     * test sends 0A1B2C, so the match ignores case.
     */
    private static final byte[] SERVER_ID = {0x0a, 0x1b, 0x2c};
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] key = new byte[32];
    private MessagingService service;
    private PushNotificationReceiver receiver;

    /**
     * Order matters: reset clears the receiver NativeHost hands out, so the receiver is created
     * afterwards, and the keystore is installed before setEncryptionKey, which keeps the key in
     * AndroidKeyStore (the key-file test deletes it from there).
     */
    @Before
    public void setUp() {
        NativeHost.reset();
        AndroidKeyStoreStandIn.install();
        new SecureRandom().nextBytes(key);
        receiver = NativeHost.createPushNotificationReceiver(context, 31);
        receiver.setEncryptionKey(key);
        service = Robolectric.setupService(MessagingService.class);
    }

    /** AES-CTR with the IV first, Base64 without padding, as the push server sends it. */
    private String encrypt(String json) throws Exception {
        // The message is the IV followed by the ciphertext, and CTR without padding keeps the
        // ciphertext as long as the UTF-8 JSON: {"title":"Ann"} is 15 bytes, so the message is 31
        // bytes and 42 Base64 characters on one line.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] message = new byte[16 + body.length];
        System.arraycopy(iv, 0, message, 0, 16);
        System.arraycopy(body, 0, message, 16, body.length);
        return android.util.Base64.encodeToString(message, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    /**
     * Null when nothing was posted, so a test expecting a notification fails on its first read of
     * the extras.
     */
    private Notification lastNotification() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void encryptedMessageIsNotifiedWithItsPayload() throws Exception {
        // Title, body and channel_id of the decrypted JSON become the notification's title, text
        // and channel, and the whole JSON rides on the tap intent under NOTIFICATION_DATA_KEY.
        String payload = "{\"title\":\"Ann\",\"body\":\"Lunch?\",\"channel_id\":\"nudge\"}";
        service.onMessageReceived(new RemoteMessage(Map.of("seltatro.message", encrypt(payload))));

        Notification notification = lastNotification();
        assertEquals("Ann", title(notification));
        assertEquals("Lunch?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("nudge", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Lunch?", new JSONObject(tap.getStringExtra(MessagingService.NOTIFICATION_DATA_KEY)).getString("body"));
    }

    @Test
    public void undecryptableMessageGivesTheGenericNotificationAndCallIsDropped() throws Exception {
        // The receiver's key now differs from the one encrypt uses: the message falls back to the
        // fixed Seltatro title and text, and the call push records no startIncomingCall at all.
        receiver.setEncryptionKey(new byte[32]);
        service.onMessageReceived(new RemoteMessage(Map.of("seltatro.message", encrypt("{\"title\":\"Ann\"}"))));

        Notification notification = lastNotification();
        assertEquals("Seltatro", title(notification));
        assertEquals("You have a new message", notification.extras.getString(Notification.EXTRA_TEXT));

        service.onMessageReceived(new RemoteMessage(Map.of("seltatro.call", encrypt("{\"roomId\":\"3\"}"))));
        assertTrue(NativeHost.calls("startIncomingCall").isEmpty());
    }

    @Test
    public void keyIsKeptByTheDeviceAndAKeyFileFromAnEarlierVersionStillWorks() throws Exception {
        File keyFile = new File(context.getFilesDir(), "seltatro.keystore");
        // After setUp no key file exists, so setEncryptionKey did not write one.
        assertFalse(keyFile.exists());

        KeyStore device = KeyStore.getInstance("AndroidKeyStore");
        device.load(null);
        // With the device entry gone, the file written below is the only source of the key;
        // setting the key again later deletes that file.
        device.deleteEntry("notification-key");
        KeyStore earlier = KeyStore.getInstance(KeyStore.getDefaultType());
        earlier.load(null, null);
        earlier.setEntry("notification-key", new KeyStore.SecretKeyEntry(new SecretKeySpec(key, "AES")),
                new KeyStore.PasswordProtection(new char[0]));
        try (OutputStream out = new FileOutputStream(keyFile)) {
            earlier.store(out, null);
        }
        service.onMessageReceived(new RemoteMessage(Map.of("seltatro.message", encrypt("{\"title\":\"Ann\"}"))));
        assertEquals("Ann", title(lastNotification()));

        receiver.setEncryptionKey(key);
        assertFalse(keyFile.exists());
    }

    private interface Push {
        void arrive() throws Exception;
    }

    /** With a live main activity and the native call service registered, the push reaches native. */
    private void assertCallReachedNative(Push push) throws Exception {
        // The activity is set up first so it is live, and reset then drops what its creation
        // recorded, so get(0) is the call this push caused. Service handle 8 must come back first,
        // then the string ids 3, 99 and 1 as longs.
        Robolectric.buildActivity(MainActivity.class).setup();
        NativeHost.reset();
        NativeCallService callService = new NativeCallService(context, 8);
        try {
            push.arrive();
            NativeHost.Call call = NativeHost.calls("startIncomingCall").get(0);
            assertEquals(8L, call.args.get(0));
            assertArrayEquals(SERVER_ID, (byte[]) call.args.get(1));
            assertEquals(List.of(3L, 99L, 1L), call.args.subList(2, 5));
        } finally {
            callService.shutdown();
            CallKit.onMainActivityDestroyed();
        }
    }

    @Test
    public void encryptedCallReachesCallKit() throws Exception {
        String call = "{\"serverId\":\"0a1b2c\",\"roomId\":\"3\",\"callerUserId\":\"99\",\"calleeUserId\":\"1\"}";
        assertCallReachedNative(() -> service.onMessageReceived(new RemoteMessage(Map.of("seltatro.call", encrypt(call)))));
    }

    @Test
    public void voIpTypedAndUntypedPushesAreCalls() throws Exception {
        // Plain, unencrypted data in a mutable copy, so the second round adds a type to the same
        // fields; a push with or without type VoIpPushPayload must be a call.
        Map<String, String> data = new HashMap<>(Map.of("serverId", "0a1b2c", "roomId", "3", "callerUserId", "99", "calleeUserId", "1"));
        assertCallReachedNative(() -> service.onMessageReceived(new RemoteMessage(data)));

        data.put("type", "VoIpPushPayload");
        assertCallReachedNative(() -> service.onMessageReceived(new RemoteMessage(data)));
    }

    @Test
    public void typedPushFetchesThePayloadFromTheChatServer() throws Exception {
        // Profile Work is stored with user id 1 for this server, so the push for recipient 1 is
        // fetched and shown as Bob's message, while recipient 2 matches no credentials and gets
        // the generic notification.
        try (ChatServer server = new ChatServer("ann", "secret")) {
            CredentialsStorage.addCredentials(context,
                    new Credentials("Work", server.host(), server.port(), SERVER_ID, "ann", "secret", 1));
            long messageId = server.addTextMessage(21, "Bob", "See you at 5");

            service.onMessageReceived(new RemoteMessage(Map.of("type", "TextMessage", "serverId", "0A1B2C",
                    "recipientUserId", "1", "textMessageId", String.valueOf(messageId))));
            Notification notification = lastNotification();
            assertEquals("Bob", title(notification));
            assertEquals("See you at 5", notification.extras.getString(Notification.EXTRA_TEXT));

            service.onMessageReceived(new RemoteMessage(Map.of("type", "TextMessage", "serverId", "0a1b2c",
                    "recipientUserId", "2", "textMessageId", String.valueOf(messageId))));
            assertEquals("Seltatro", title(lastNotification()));
        }
        // The server is closed here, so the fetch fails and the generic notification is shown.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "TextMessage", "serverId", "0a1b2c",
                "recipientUserId", "1", "textMessageId", "1")));
        assertEquals("Seltatro", title(lastNotification()));
    }

    @Test
    public void registrationPassesTheDeviceTokenToNative() {
        receiver.registerForPushNotifications();

        String token = receiver.getDeviceToken();
        assertNotNull(token);
        assertEquals(List.of(31L, token), NativeHost.calls("notifyDeviceTokenUpdated").get(0).args);
        assertEquals(receiver, PushNotificationReceiver.getInstance());
    }

    @Test
    public void deviceTokensAreKeptPerServer() {
        DeviceTokenStorage.saveDeviceToken(context, SERVER_ID, "token-a");
        // Lets anything the save posted to the main looper run before reading back; an unknown
        // server id gives null.
        ShadowLooper.idleMainLooper();

        assertEquals("token-a", DeviceTokenStorage.loadDeviceToken(context, SERVER_ID));
        assertNull(DeviceTokenStorage.loadDeviceToken(context, new byte[]{1}));
    }

    @Test
    public void credentialsAreStoredEncryptedPerProfile() throws Exception {
        CredentialsStorage.addCredentials(context, new Credentials("Work", "chat.example", 443, SERVER_ID, "ann", "pw", 7));
        CredentialsStorage.addCredentials(context, new Credentials("Home", "home.example", 8443, new byte[]{1}, "ann", "pw2", 8));

        Credentials work = CredentialsStorage.loadCredentials(context, "Work");
        assertEquals("chat.example", work.getServerHost());
        assertEquals(443, work.getServerPort());
        assertArrayEquals(SERVER_ID, work.getServerId());
        assertEquals("pw", work.getPassword());
        assertEquals(7, work.getUserId());
        assertEquals(2, CredentialsStorage.loadAllCredentials(context).size());
        // Each profile has its own preferences file named by the SHA-256 of the lower-cased
        // profile name, so Work uses the hash of work, and the host is not in it as plain text.
        File profileFile = new File(context.getDataDir(), "shared_prefs/" + HashCalculator.SHA256("work") + ".xml");
        assertTrue(profileFile.exists());
        assertTrue(!new String(Files.readAllBytes(profileFile.toPath()), StandardCharsets.UTF_8).contains("chat.example"));

        CredentialsStorage.updateCredentials(context, new Credentials("Work", "new.example", 444, SERVER_ID, "ann", "pw", 7));
        assertEquals("new.example", CredentialsStorage.loadCredentials(context, "Work").getServerHost());

        CredentialsStorage.removeCredentials(context, "Work");
        assertNull(CredentialsStorage.loadCredentials(context, "Work"));
        assertEquals(List.of("Home"), List.of(CredentialsStorage.loadAllCredentials(context).get(0).getProfileName()));
    }

    @Test
    public void hashesOfTextAndFiles() throws Exception {
        File file = new File(context.getFilesDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        // Standard SHA-1 and SHA-256 digests of the bytes abc, expected as upper-case hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", HashCalculator.SHA1(file));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", HashCalculator.SHA256("abc"));
    }
}
