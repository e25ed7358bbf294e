/*
 * Prepares one HTTPS GET with basic authentication and exposes its status code, Location header
 * and body, which a caller reads before calling close. Building the object sets up the request
 * without connecting. getResponseCode sends it, after which readResponse or getRedirectUrl reads
 * the reply and close disconnects.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NetworkConnection {
    private static final String             TAG        = "SeltatroClient";
    private final        HttpsURLConnection connection;

    public NetworkConnection(String apiUrl, String apiUsername, String apiPassword) throws IOException {
        URL url = new URL(apiUrl);
        // The cast requires an https URL; any other scheme throws ClassCastException here.
        connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false); // disable redirects
        connection.setRequestMethod("GET");
        // Connecting and reading each give up after 5 seconds.
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Seltatro");

        // For example, user "a" and password "b" give "a:b" and the header "Basic YTpi".
        String userPass = apiUsername + ":" + apiPassword;
        String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", basicAuth);
    }

    int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Because redirects aren't followed, a 3xx reply leaves its target here for the caller to
     * handle; the value is null when the header is absent.
     */
    String getRedirectUrl() {
        return connection.getHeaderField("Location");
    }

    /**
     * Lines are joined without their line breaks, which raw JSON does not need. Any read error is
     * logged and null is returned, and the reader is closed in both cases.
     */
    String readResponse() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
        catch (IOException ex) {
            Log.e(TAG, "Unable to fetch push payload. " + ex.getLocalizedMessage());
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Error closing stream", ex);
                }
            }
        }
        return null;
    }

    void close() {
        // Releases the connection; call this after the response has been read.
        connection.disconnect();
    }

    static class SSLSocketFactoryProvider {
        public static SSLSocketFactory createTrustAllSSLSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAllCertificates()}, new SecureRandom());
                return sslContext.getSocketFactory();
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    static class TrustAllCertificates implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
