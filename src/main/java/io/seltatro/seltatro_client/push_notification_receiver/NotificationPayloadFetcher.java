package io.seltatro.seltatro_client.push_notification_receiver;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches a push's payload from the chat server that holds the text message.
 */
class NotificationPayloadFetcher {
    private static final String TAG = "SeltatroClient";
    private static final int MAX_REDIRECTS = 5;
    /** Parses as JSON without a "payload" object, so the caller shows its generic notification. */
    private static final String NO_PAYLOAD = "{}";

    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    NotificationPayloadFetcher(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Returns the server's answer, JSON holding a "payload" object, or "{}" when the fetch fails.
     */
    String fetchPayload(long textMessageId) {
        String url = String.format(Locale.US, "https://%s:%d/api/v1/push-payload?textMessageId=%d",
                host, port, textMessageId);
        // Chat servers may use self-signed certificates; connections opened from now on accept them.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                NetworkConnection.SSLSocketFactoryProvider.createTrustAllSSLSocketFactory());
        try {
            // NetworkConnection does not follow redirects, so they are followed here.
            for (int redirect = 0; redirect <= MAX_REDIRECTS; ++redirect) {
                NetworkConnection connection = new NetworkConnection(url, userName, password);
                try {
                    int code = connection.getResponseCode();
                    String location = connection.getRedirectUrl();
                    // The password goes only to the chat server, so a redirect elsewhere is not followed.
                    if (code >= 300 && code < 400 && location != null && host.equalsIgnoreCase(new URL(location).getHost())) {
                        url = location;
                        continue;
                    }
                    if (code == HttpURLConnection.HTTP_OK) {
                        String response = connection.readResponse();
                        return response != null ? response : NO_PAYLOAD;
                    }
                    Log.e(TAG, "Unable to fetch push payload. HTTP " + code);
                    return NO_PAYLOAD;
                } finally {
                    connection.close();
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "Unable to fetch push payload. " + ex.getLocalizedMessage());
        }
        return NO_PAYLOAD;
    }
}
