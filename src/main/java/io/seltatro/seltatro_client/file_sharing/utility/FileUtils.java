/*
 * Copies the content behind a content URI into a file in a given folder. The file is named from
 * the provider's display name or, failing that, from the URI's last path segment.
 */
package io.seltatro.seltatro_client.file_sharing.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils {
    public static File copyFileToTempDirectory(Context context, Uri uri, Path destDir) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // The resolver can return null instead of throwing, so that case is turned into an
            // IOException.
            if (inputStream == null) {
                throw new IOException("Unable to open InputStream for URI: " + uri.toString());
            }

            String fileName = getFileName(context, uri);
            File tempFile = new File(destDir.toString(), fileName);
            // createNewFile returns false when the name already exists, so copying two sources
            // with the same name into one folder fails on the second.
            if (!tempFile.createNewFile()) {
                throw new IOException("Unable to create temp file: " + tempFile.getAbsolutePath());
            }

            try (OutputStream outputStream = Files.newOutputStream(tempFile.toPath())) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            return tempFile;
        }
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0 && columnIndex < cursor.getColumnCount()) {
                        // Directory parts are dropped, so a display name of "a/b/report.pdf" gives
                        // "report.pdf".
                        result = Paths.get(cursor.getString(columnIndex)).getFileName().toString();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when the query gives no cursor, no row, or no display name column.
        if (result == null) {
            // Only the name is kept, so the copy stays in its folder.
            result = Paths.get(uri.getLastPathSegment()).getFileName().toString();
        }
        return result;
    }
}
