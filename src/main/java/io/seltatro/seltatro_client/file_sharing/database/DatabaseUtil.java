/*
 * Finds the readable database file for one server account under the app's files directory. The
 * account values are joined into a directory name, and characters outside a fixed set are escaped.
 * The directory is then searched for a file named database_v*.db. Every failure is reported as a
 * DatabaseError whose message includes the path.
 */
package io.seltatro.seltatro_client.file_sharing.database;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DatabaseUtil {
    /**
     * The returned path has the form filesDir/cache/<escaped name>/<database file>.
     */
    public static String getDatabasePath(Context context, String serverId, String user, String host, int port) throws DatabaseError {
        String databaseDirName = composeDatabaseDirName(serverId, user, host, port);
        Path path = Paths.get(getCacheRootDirPath(context), databaseDirName);
        return getReadableDatabasePath(path.toString());
    }

    private static String getCacheRootDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/cache";
    }

    private static String composeDatabaseDirName(String serverId, String user, String host, int port) {
        // For example, serverId "s1", user "bob", host "h" and port 8080 give "s1_bob@h_8080",
        // which needs no escaping.
        return escapeInvalidCharacters(serverId + "_" + user + "@" + host + "_" + port);
    }

    /**
     * Any other character becomes its code in lower-case hex between underscores, so a space
     * becomes "_20_", and codes above 0xFF take more digits. Slash and dot are kept, so a value
     * containing "/" adds directory levels.
     */
    private static String escapeInvalidCharacters(String dbDirName) {
        String validCharacters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz()-./_@";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dbDirName.length(); ++i) {
            char ch = dbDirName.charAt(i);
            if (validCharacters.indexOf(ch) >= 0) {
                result.append(ch);
            } else {
                result.append(String.format("_%02x_", (int)ch));
            }
        }
        return result.toString();
    }

    private static String getReadableDatabasePath(String databaseDirPath) throws DatabaseError {
        File dir = new File(databaseDirPath);
        if (!dir.exists()) {
            throw new DatabaseError("Directory '"+databaseDirPath+"' is not exists");
        }
        if (!dir.isDirectory()) {
            throw new DatabaseError("Path '"+databaseDirPath+"' is not a directory");
        }
        File[] files = dir.listFiles();
        if (files == null) {
            throw new DatabaseError("Unable to get contents of directory '"+databaseDirPath+"'");
        }
        // listFiles guarantees no order, so when several files match, the result is whichever
        // readable match comes first.
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("database_v") && fileName.endsWith(".db")) {
                Path databasePath = Paths.get(databaseDirPath, fileName);
                if (Files.isReadable(databasePath)) {
                    return databasePath.toString();
                }
            }
        }
        throw new DatabaseError("Unable to find database file in directory: '"+databaseDirPath+"'");
    }
}
