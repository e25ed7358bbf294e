/*
 * Checked error raised when stored profile credentials cannot be opened.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

public class CredentialsStorageError extends Exception {
    public CredentialsStorageError(String message) {
        super(message);
    }
}
