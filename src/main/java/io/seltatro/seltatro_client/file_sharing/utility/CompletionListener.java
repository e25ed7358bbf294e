/*
 * Callback pair that reports either success or the exception that ended an operation.
 */
package io.seltatro.seltatro_client.file_sharing.utility;

public interface CompletionListener {
    void onComplete();
    void onError(Exception ex);
}
