/*
 * Turns a share request into a background upload. Each shared content URI is copied into a fresh
 * temporary directory, and the server URL is built from the stored credentials and the chosen
 * rooms. Everything is then packed into WorkManager input Data for FileUploadWorker. The call
 * returns once the work is enqueued; the network transfer happens later in the worker.
 */
package io.seltatro.seltatro_client.file_sharing.network;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.seltatro.seltatro_client.file_sharing.credentials.Credentials;
import io.seltatro.seltatro_client.file_sharing.utility.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UploadManager {
    private final Credentials credentials;

    public UploadManager(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Throws IOException if creating the temp directory or any copy fails, in which case no work
     * is enqueued; the copies give the worker plain paths it can open.
     */
    public void scheduleFileUpload(Context context, List<Long> roomIds, String message, List<Uri> fileUris) throws IOException {
        var tempDir = Files.createTempDirectory("shared_files_");
        // Ensure delete temp dir on exit.
        tempDir.toFile().deleteOnExit();

        var filesToShare = new ArrayList<String>();
        for (var uri : fileUris) {
            var sharedFile = FileUtils.copyFileToTempDirectory(context, uri, tempDir);
            sharedFile.deleteOnExit();
            filesToShare.add(sharedFile.getAbsolutePath());
        }

        var url = composeUrlString(roomIds);
        var rooms = roomIds.stream().mapToLong(Long::longValue).toArray();

        // A null message is stored as an empty string, so the worker receives a non-null message
        // and FileUploader adds a message part.
        Data data = new Data.Builder()
                .putString("URL", url)
                .putString("LOGIN", credentials.getUserName())
                .putString("PASSWORD", credentials.getPassword())
                .putString("MESSAGE", message == null ? "" : message)
                .putStringArray("FILES", filesToShare.toArray(new String[0]))
                .putLongArray("ROOMS", rooms)
                .putString("PROFILE", credentials.getProfileName())
                .build();

        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorker.class)
                .setInputData(data)
                .build();

        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
    }

    private String composeUrlString(List<Long> roomIds) {
        var query = new StringBuilder();
        for (var roomId : roomIds) {
            if (query.length() > 0) {
                query.append("&");
            }

            // For example, rooms [5, 7] give "roomId=5&roomId=7"; Locale.US keeps the digits
            // ASCII.
            query.append(String.format(Locale.US, "roomId=%d", roomId));
        }

        return String.format(Locale.US, "https://%s:%d/api/v1/share-files?%s",
                credentials.getServerHost(),
                credentials.getServerPort(),
                query);
    }
}
