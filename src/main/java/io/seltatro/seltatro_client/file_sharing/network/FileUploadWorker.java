/*
 * Runs one upload as WorkManager background work. doWork reads the request from its input Data,
 * shows a progress notification when files are present, and posts everything through a
 * FileUploader. onStopped can run on another thread while the upload blocks, so the uploader
 * reference is guarded by the worker's lock and cancelled from there. Any exception ends in
 * Result.failure; otherwise the result is Result.success, with the notification updated to match.
 */
package io.seltatro.seltatro_client.file_sharing.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FileUploadWorker extends Worker {
    /**
     * Used only as the denominator of the attempt counter shown in the notification title.
     */
    private static final int MAX_ATTEMPT_COUNT = 2;
    UploadProgressNotification notification = null;
    FileUploader uploader = null;

    public FileUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();

        // Keys must match those written by UploadManager.scheduleFileUpload; a missing key yields
        // null here.
        var url          = inputData.getString("URL");
        var login        = inputData.getString("LOGIN");
        var password     = inputData.getString("PASSWORD");
        var message      = inputData.getString("MESSAGE");
        var filesToShare = inputData.getStringArray("FILES");
        var rooms        = inputData.getLongArray("ROOMS");
        var profile      = inputData.getString("PROFILE");

        // With no files, no notification is created, so the finished and failed updates below do
        // nothing.
        if (filesToShare != null && filesToShare.length > 0) {
            notifyUploadStarted(profile, rooms, filesToShare);
        }

        try {
            uploadData(url, login, message, password, filesToShare);
            notifyUploadFinished();
        } catch (Exception e) {
            // A stop cancels the HTTP call, which surfaces here as an exception; the failure
            // notice is skipped in that case.
            if (!isStopped()) {
                notifyUploadFailed(e.getLocalizedMessage());
            }
            return Result.failure();
        }

        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();

        synchronized (this) {
            if (uploader != null) {
                uploader.cancelAllRequests();
            }
        }
    }

    private void uploadData(
            String url,
            String login,
            String message,
            String password,
            String[] filesToShare) throws Exception {
        synchronized (this) {
            if (uploader == null) {
                uploader = new FileUploader();
            }
        }

        // Runs outside the lock so that onStopped can take the lock and cancel this blocking call.
        uploader.uploadFile(url, login, password, message, filesToShare);

        synchronized (this) {
            uploader = null;
        }
    }

    private void notifyUploadStarted(String profile, long[] rooms, String[] filesToShare) {
        if (notification == null) {
            notification = new UploadProgressNotification(getApplicationContext(), getId(), profile, rooms, filesToShare);
            // getRunAttemptCount starts at 0, so the first run is shown as attempt 1.
            notification.notifyStarted(getRunAttemptCount() + 1, MAX_ATTEMPT_COUNT);
        }
    }

    private void notifyUploadFinished() {
        if (notification != null) {
            notification.notifyFinished();
        }
    }

    private void notifyUploadFailed(String eMessage) {
        if (notification != null) {
            notification.notifyFailed(eMessage);
        }
    }

}
