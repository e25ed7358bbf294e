/*
 * Checked error raised when the local database file cannot be located.
 */
package io.seltatro.seltatro_client.file_sharing.database;

public class DatabaseError extends Exception {
    public DatabaseError(String message) {
        super(message);
    }
}
