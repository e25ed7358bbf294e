/*
 * Reads the app's settings file line by line, picks out entries of the form profile\key = value or
 * profile\login\key = value, and hands them to CredentialsBuilder, which returns the credentials
 * of the active profiles. Lines that match neither form are ignored. The file sits under the app's
 * internal files directory, and a missing or unreadable file propagates as IOException.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CredentialsLoader {
    private static final String APPLICATION_NAME = "Seltatro Client";
    private static final String ORGANIZATION_NAME = "Seltatro";

    @NonNull
    public static List<Credentials> loadAllCredentials(@NonNull Context context) throws IOException {
        List<String> settingsText = readSettingsFile(context);
        // For the line work\login\m_userName = user1, group 1 is work, group 2 is m_userName and
        // group 3 is user1; the empty alternative also matches work\isActive=true. find() is not
        // anchored, so a match may start partway into a line.
        Pattern pattern = Pattern.compile("(\\w+)\\\\(?:|login\\\\)(\\w+)\\s*=\\s*(.+)");

        CredentialsBuilder builder = new CredentialsBuilder();

        for (String line : settingsText) {
            Matcher matcher = pattern.matcher(line);
            if (!matcher.find()) {
                continue;
            }

            String profileName = matcher.group(1);
            String key = matcher.group(2);
            String value = matcher.group(3);

            builder.addProperty(profileName, key, value);
        }

        return builder.build();
    }

    @NonNull
    private static List<String> readSettingsFile(@NonNull Context context) throws IOException {
        Path path = getSettingsFilePath(context);
        // readAllLines decodes as UTF-8 and throws an IOException on malformed bytes, which
        // reaches the caller of loadAllCredentials.
        return Files.readAllLines(path);
    }

    @NonNull
    private static Path getSettingsFilePath(@NonNull Context context) {
        // settings dir + organization + application name
        File settingsDir = new File(context.getFilesDir().getAbsolutePath(), "settings");
        // Resolves to <filesDir>/settings/Seltatro/Seltatro Client.conf.
        File orgDir = new File(settingsDir.getAbsolutePath(), ORGANIZATION_NAME);
        File settingsFileName = new File(orgDir.getAbsolutePath(), APPLICATION_NAME + ".conf");
        return Paths.get(settingsFileName.getAbsolutePath());
    }
}
