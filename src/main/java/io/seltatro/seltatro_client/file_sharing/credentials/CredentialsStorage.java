/*
 * Keeps each profile's credentials in its own encrypted preferences file. A root list file maps
 * every profile name to that file's name, which is the SHA-256 of the lower-cased profile name. To
 * load a profile, the code looks up its file through the root list and then checks the stored
 * name. Writes go through apply(), and adding must happen before updating, because updates find
 * their file through the root list. Load failures become CredentialsStorageError, add and update
 * failures become unchecked exceptions, and remove failures are only printed.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import io.seltatro.seltatro_client.file_sharing.utility.HashCalculator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public class CredentialsStorage {
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private static final String PROFILE_LIST_FILE_NAME = "file_sharing.profile_list";
    private static final String PROFILE_NAME_KEY = "profileName";
    private static final String SERVER_HOST_KEY = "serverHost";
    private static final String SERVER_PORT_KEY = "serverPort";
    private static final String USER_NAME_KEY = "userName";
    private static final String PASSWORD_KEY = "password";
    private static final String SERVER_ID_KEY = "serverId";
    private static final String USER_ID_KEY = "userId";

    /**
     * Takes the profile names from the root list's keys and loads each one. Profiles whose record
     * no longer matches their name are left out, so the result can be shorter than the list. This
     * happens, for example, after removeCredentials clears a file. A failure on a single profile
     * propagates from loadCredentials and aborts the whole load.
     */
    public static List<Credentials> loadAllCredentials(Context context) throws CredentialsStorageError {
        List<Credentials> credentialsList = new ArrayList<>();
        SharedPreferences preferences;
        try {
            preferences = getEncryptedPreferences(context, PROFILE_LIST_FILE_NAME);
        } catch(GeneralSecurityException | IOException e) {
            e.printStackTrace();
            throw new CredentialsStorageError(
                    "Unable to load profiles credentials from storage.\n\n" +
                    e.getLocalizedMessage()
            );
        }
        Set<String> profiles = preferences.getAll().keySet();
        for (String profile : profiles) {
            Credentials credentials = loadCredentials(context, profile);
            if (credentials != null) {
                credentialsList.add(credentials);
            }
        }
        return credentialsList;
    }

    public static Credentials loadCredentials(Context context, String profileName) throws CredentialsStorageError {
        SharedPreferences preferences;
        try {
            preferences = getEncryptedProfilePreferences(context, profileName);
        } catch(GeneralSecurityException | IOException e) {
            e.printStackTrace();
            throw new CredentialsStorageError(
                    "Unable to load credentials for profile '"+profileName+"'\n\n" +
                    e.getLocalizedMessage()
            );
        }
        // The comparison ignores case because file names come from the lower-cased profile name. A
        // mismatch returns null instead of a Credentials built from default values.
        String profileNameOfRecord = preferences.getString(PROFILE_NAME_KEY, "");
        if (!profileNameOfRecord.equalsIgnoreCase(profileName)) {
            return null;
        }
        String serverHost = preferences.getString(SERVER_HOST_KEY, "");
        int serverPort = preferences.getInt(SERVER_PORT_KEY, 0);
        String userName = preferences.getString(USER_NAME_KEY, "");
        String password = preferences.getString(PASSWORD_KEY, "");
        // The server id is kept as Base64 text because SharedPreferences cannot hold byte arrays.
        byte[] serverId = Base64.getDecoder().decode(preferences.getString(SERVER_ID_KEY, ""));
        long userId = preferences.getLong(USER_ID_KEY, 0);
        return new Credentials(
                profileNameOfRecord,
                serverHost,
                serverPort,
                serverId,
                userName,
                password,
                userId
        );
    }

    /**
     * The root entry is written before the profile values because getEncryptedProfilePreferences
     * finds the profile file by reading it back. apply() updates the in-memory preferences at
     * once, so that lookup already sees the new entry. Security or I/O failures, including a
     * missing SHA-256 algorithm, are rethrown unchecked.
     */
    public static void addCredentials(Context context, Credentials credentials) {
        try {
            SharedPreferences rootPreferences = getEncryptedPreferences(context, PROFILE_LIST_FILE_NAME);

            String profileName = credentials.getProfileName();
            String preferencesFileName = profileNameToFileName(profileName);
            rootPreferences.edit().putString(profileName, preferencesFileName).apply();

            getEncryptedProfilePreferences(context, profileName)
                    .edit()
                    .putString(PROFILE_NAME_KEY, profileName)
                    .putString(SERVER_HOST_KEY, credentials.getServerHost())
                    .putInt(SERVER_PORT_KEY, credentials.getServerPort())
                    .putString(USER_NAME_KEY, credentials.getUserName())
                    .putString(PASSWORD_KEY, credentials.getPassword())
                    .putString(SERVER_ID_KEY, Base64.getEncoder().encodeToString(credentials.getServerId()))
                    .putLong(USER_ID_KEY, credentials.getUserId())
                    .apply();
        } catch(GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes into the file already registered for this name, so addCredentials must have added the
     * profile to the root list first. The root list itself is not changed.
     */
    public static void updateCredentials(Context context, Credentials credentials) {
        try {
            getEncryptedProfilePreferences(context, credentials.getProfileName())
                    .edit()
                    .putString(PROFILE_NAME_KEY, credentials.getProfileName())
                    .putString(SERVER_HOST_KEY, credentials.getServerHost())
                    .putInt(SERVER_PORT_KEY, credentials.getServerPort())
                    .putString(USER_NAME_KEY, credentials.getUserName())
                    .putString(PASSWORD_KEY, credentials.getPassword())
                    .putString(SERVER_ID_KEY, Base64.getEncoder().encodeToString(credentials.getServerId()))
                    .putLong(USER_ID_KEY, credentials.getUserId())
                    .apply();
        } catch(GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the values in the profile's file but keeps its entry in the root list.
     * loadAllCredentials later skips the profile because the cleared record no longer carries a
     * matching name.
     */
    public static void removeCredentials(Context context, String profileName) {
        try {
            getEncryptedProfilePreferences(context, profileName).edit().clear().apply();
        } catch(GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds the master key and opens the named file again. Keys use AES256-SIV, which
     * is deterministic, so the same key always encrypts the same way and lookups by name work;
     * values use AES256-GCM.
     */
    private static SharedPreferences getEncryptedPreferences(Context context, String fileName) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                fileName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    private static SharedPreferences getEncryptedProfilePreferences(Context context, String profileName) throws GeneralSecurityException, IOException {
        SharedPreferences rootPreferences = getEncryptedPreferences(context, PROFILE_LIST_FILE_NAME);
        String preferencesFileName = rootPreferences.getString(profileName, "");
        return getEncryptedPreferences(context, preferencesFileName);
    }

    /**
     * Lower-casing makes names that differ only in case share one file; for example, "Work" and
     * "work" give the same hash.
     */
    private static String profileNameToFileName(String profileName) throws NoSuchAlgorithmException {
        return HashCalculator.SHA256(profileName.toLowerCase());
    }
}
