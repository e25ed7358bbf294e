/*
 * Collects flat key/value settings grouped by profile name and turns each active profile into a
 * Credentials object. Callers feed properties one at a time through addProperty, then call build;
 * build skips profiles whose isActive value is not "true" in any case, and drops, with a logged
 * warning, any profile that lacks a required key or has a non-numeric port.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CredentialsBuilder {
    private static class Properties extends HashMap<String, String> {
    }

    private static class Profiles extends HashMap<String, Properties> {
    }

    private final Profiles profiles;


    public CredentialsBuilder() {
        profiles = new Profiles();
    }

    void addProperty(@NonNull String profileName, @NonNull String parameterName, @NonNull String parameterValue) {
        Properties properties = profiles.get(profileName);
        if (properties == null) {
            properties = new Properties();
            profiles.put(profileName, properties);
        }

        // A repeated parameter name for the same profile replaces the earlier value, so the last
        // line read wins.
        properties.put(parameterName, parameterValue);
    }

    @NonNull
    List<Credentials> build() {
        List<Credentials> credentials = new ArrayList<>();
        // The order of the result follows HashMap iteration, not the order in which properties
        // were added.
        for (Map.Entry<String, Properties> kv : profiles.entrySet()) {
            String profileName = kv.getKey();
            Properties profileSettings = kv.getValue();

            if (!isProfileActive(profileSettings)) {
                continue;
            }

            Credentials cred = createCredentials(profileName, profileSettings);
            if (cred != null) {
                credentials.add(cred);
            }
        }

        return credentials;
    }

    @Nullable
    private Credentials createCredentials(String profileName, Properties profileSettings) {
        try {
            String host = getString(profileSettings, "m_chatServerHost");
            int port = getInt(profileSettings, "m_chatServerPort");

            String password = getString(profileSettings, "m_password");
            String userName = getString(profileSettings, "m_userName");

            // The stored password is descrambled here, so the returned Credentials holds the
            // decoded text.
            return new Credentials(
                    profileName,
                    host,
                    port,
                    null,
                    userName,
                    PasswordDecoder.decode(password),
                    -1
            );
        } catch (IllegalArgumentException e) {
            // NumberFormatException from getInt is a subclass of IllegalArgumentException, so a
            // port such as "abc" ends up here as well as a missing key.
            Log.w("SeltatroCient", "Unable to parse settings for profile '" + profileName + "'. " + e.getMessage());
            return null;
        }
    }

    private boolean isProfileActive(@NonNull Properties properties) {
        String val = properties.get("isActive");
        // A missing key, "1" or "yes" all leave the profile inactive; "TRUE" activates it.
        return val != null && val.equalsIgnoreCase("true");
    }

    @NonNull
    private String getString(@NonNull Properties properties, @NonNull String key) {
        String val = properties.get(key);
        if (val == null) {
            throw new IllegalArgumentException("Property: '" + key + "' required");
        }

        return val;
    }

    private int getInt(@NonNull Properties properties, @NonNull String key) {
        String val = getString(properties, key);
        // parseInt accepts no surrounding spaces, so a value such as "2000 " throws
        // NumberFormatException, which createCredentials catches.
        return Integer.parseInt(val);
    }
}
