package io.seltatro.seltatro_client.host;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat server, which can't be had here: an HTTPS server on this machine
 * (localhost) for one account. It checks Basic auth against that account (401 otherwise), keeps
 * each upload to POST /api/v1/share-files?roomId=… (its message and attachments) per room, and
 * answers GET /api/v1/push-payload?textMessageId=… with {"payload": {...}} for the text messages
 * it holds.
 */
public final class ChatServer extends Dispatcher implements Closeable {
    /** One upload as a room received it. */
    public static final class Upload {
        public final String message;
        public final Map<String, byte[]> attachments;

        Upload(String message, Map<String, byte[]> attachments) {
            this.message = message;
            this.attachments = attachments;
        }
    }

    private static final class TextMessage {
        final long roomId;
        final String sender;
        final String content;

        TextMessage(long roomId, String sender, String content) {
            this.roomId = roomId;
            this.sender = sender;
            this.content = content;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .build();
    private final HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .build();
    private final String userName;
    private final String authorization;
    private final Map<Long, List<Upload>> uploads = new ConcurrentHashMap<>();
    private final Map<Long, TextMessage> textMessages = new ConcurrentHashMap<>();
    private final AtomicLong nextTextMessageId = new AtomicLong(1);

    public ChatServer(String userName, String password) throws IOException {
        this.userName = userName;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public String host() {
        return "localhost";
    }

    public int port() {
        return server.getPort();
    }

    /** For another server on this machine (a staged answer) that shows the same certificate. */
    public SSLSocketFactory sslSocketFactory() {
        return serverCertificates.sslSocketFactory();
    }

    /**
     * Makes the platform's default trust (javax.net.ssl.trustStore) hold this server's
     * certificate, as a device that trusts the chat server's certificate would.
     */
    public void trustInPlatform(File directory) throws IOException, GeneralSecurityException {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("chat-server", certificate.certificate());
        File file = new File(directory, "chat-server-trust.p12");
        char[] password = "trust".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
    }

    public List<Upload> uploads(long roomId) {
        return new ArrayList<>(uploads.getOrDefault(roomId, List.of()));
    }

    /** A text message that a user of the chat sent to a room; returns its id. */
    public long addTextMessage(long roomId, String sender, String content) {
        long id = nextTextMessageId.getAndIncrement();
        textMessages.put(id, new TextMessage(roomId, sender, content));
        return id;
    }

    /** Uploads ask "Expect: 100-continue" before sending their body. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!authorization.equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        HttpUrl url = request.getRequestUrl();
        try {
            if ("POST".equals(request.getMethod()) && url.encodedPath().equals("/api/v1/share-files")) {
                return receiveUpload(request, url.queryParameterValues("roomId"));
            }
            if ("GET".equals(request.getMethod()) && url.encodedPath().equals("/api/v1/push-payload")) {
                return pushPayload(url.queryParameter("textMessageId"));
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse receiveUpload(RecordedRequest request, List<String> roomIds) throws IOException, JSONException {
        MediaType contentType = MediaType.get(request.getHeader("Content-Type"));
        String message = null;
        Map<String, byte[]> attachments = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(request.getBody(), contentType.parameter("boundary"))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                byte[] body = part.body().readByteArray();
                if (disposition.contains("name=\"message\"")) {
                    message = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("content");
                } else if (disposition.contains("name=\"attachment\"")) {
                    attachments.put(disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"), body);
                }
            }
        }
        if (roomIds.isEmpty()) {
            return new MockResponse().setResponseCode(400);
        }
        for (String roomId : roomIds) {
            long room = Long.parseLong(roomId);
            uploads.computeIfAbsent(room, key -> new CopyOnWriteArrayList<>()).add(new Upload(message, attachments));
            if (message != null && !message.isEmpty()) {
                addTextMessage(room, userName, message);
            }
        }
        return new MockResponse().setResponseCode(200);
    }

    private MockResponse pushPayload(String textMessageId) throws JSONException {
        TextMessage textMessage = textMessageId == null ? null : textMessages.get(Long.parseLong(textMessageId));
        if (textMessage == null) {
            return new MockResponse().setResponseCode(404);
        }
        JSONObject payload = new JSONObject()
                .put("title", textMessage.sender)
                .put("body", textMessage.content)
                .put("roomId", textMessage.roomId);
        return new MockResponse().setBody(new JSONObject().put("payload", payload).toString());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
