/*
 * Sends a message and files to the server as one multipart POST with HTTP basic authorization,
 * blocking until the response arrives. Automatic redirects are off. Instead, an interceptor
 * follows 307 responses itself, so the request keeps its method and body and drops the credentials
 * when the host changes. cancelAllRequests aborts in-flight calls from another thread, which makes
 * the blocking uploadFile throw.
 */
package io.seltatro.seltatro_client.file_sharing.network;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class FileUploader {

    private final OkHttpClient client;

    FileUploader() throws GeneralSecurityException {
        // The 60-second read and write limits apply to each socket operation, not to the whole
        // upload.
        client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false)
                .addInterceptor(chain -> executeRequest(chain, chain.request()))
                .build();
    }


    /**
     * Only status 200 counts as success; any other code, such as 201 or a redirect that was not
     * followed, raises IOException carrying the status message.
     */
    public void uploadFile(String url, String user, String password, String message, String[] filesToShare) throws IOException, JSONException {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (message != null) {
            JSONObject messageContainer = new JSONObject();
            // The text travels as a JSON part named "message"; for example, "hi" becomes
            // {"content":"hi"}.
            messageContainer.put("content", message);
            var mediaType = MediaType.get("application/json; charset=utf-8");
            var requestBody = RequestBody.create(messageContainer.toString(), mediaType);
            multipartBuilder.addFormDataPart("message", null, requestBody);
        }

        if (filesToShare != null) {
            for (var fp : filesToShare) {
                var file = new File(fp);
                // The content type is guessed from the file name's extension; when it is unknown,
                // the part is sent without a type.
                var contentType = HttpURLConnection.guessContentTypeFromName(file.getName());
                var reqBody = RequestBody.create(file, contentType != null ? MediaType.parse(contentType) : null);
                // Each file becomes its own "attachment" part carrying its bare name, in array
                // order.
                multipartBuilder.addFormDataPart("attachment", file.getName(), reqBody);
            }
        }

        RequestBody requestBody = multipartBuilder.build();

        // The Expect header asks the server to confirm before the body is streamed.
        Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", authorization(user, password))
                        .header("Expect", "100-continue")
                        .post(requestBody)
                        .build();
        try (var response = client.newCall(request).execute()) {
            if (response.code() != 200) {
                throw new IOException(response.message());
            }
        }
    }

    void cancelAllRequests() {
        client.dispatcher().cancelAll();
    }

    private static Response executeRequest(Interceptor.Chain chain, Request request) throws IOException {
        var response = chain.proceed(request);

        // Only a 307 with a Location header is followed; other responses go back to uploadFile
        // unchanged. The recursion follows a chain of 307s until some other status arrives.
        if (response.code() == 307 && response.header("Location") != null) {
            var location = response.header("Location");
            // The first response is closed before the chain proceeds again, releasing its
            // connection.
            response.close();
            var redirect = request.newBuilder().url(location);
            // The user's password goes only to the host it was given for.
            if (!HttpUrl.get(location).host().equals(request.url().host())) redirect.removeHeader("Authorization");
            return location != null ? executeRequest(chain, redirect.build()) : response;
        }
        else {
            return response;
        }
    }

    private static String authorization(String user, String password) {
        // For example, user "a" and password "b" give "a:b", encoded as "Basic YTpi"; a null user
        // or password is formatted as the text null.
        return "Basic " + Base64.getEncoder().encodeToString(String.format("%s:%s", user, password).getBytes(StandardCharsets.UTF_8));
    }

}
