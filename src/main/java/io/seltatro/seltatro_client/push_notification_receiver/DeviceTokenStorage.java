/*
 * Keeps one device token per server in a private SharedPreferences file, keyed by the Base64 text
 * of the server id bytes.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Base64;

public class DeviceTokenStorage {
    private static final String PREFERENCES_FILE_NAME = "device_tokens.storage";

    public static String loadDeviceToken(Context context, byte[] serverId) {
        SharedPreferences sharedPreferences = sharedPreferences(context);
        String            key               = serverIdToKey(serverId);

        // Checking contains first lets callers tell an absent token, returned as null, from a
        // stored one.
        if (sharedPreferences.contains(key)) {
            return sharedPreferences.getString(key, "");
        }

        return null;
    }

    public static void saveDeviceToken(Context context, byte[] serverId, String deviceToken) {
        SharedPreferences sharedPreferences = sharedPreferences(context);
        String            key               = serverIdToKey(serverId);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // replacing any earlier token for the same server.
        sharedPreferences
                .edit()
                .putString(key, deviceToken)
                .apply();
    }

    private static SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String serverIdToKey(byte[] serverId) {
        // For example, the bytes {1, 2, 3} give the key "AQID".
        return Base64.getEncoder().encodeToString(serverId);
    }
}
