/*
 * Keeps the AES key for notification payloads under one alias in the Android keystore. saveKey
 * imports raw bytes as a decrypt-only AES/CTR key. loadKey reads that key back, and falls back to
 * an older key store file in the app's files directory. Failures are printed and swallowed, so
 * loadKey returns null when neither source yields the key.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class SecureKeyStorage {
  private static final String KEY_STORE_FILE_NAME = "seltatro.keystore";
  private static final String KEY_ALIAS = "notification-key";
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

  static SecretKey loadKey(Context context) {
    try {
      KeyStore androidKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
      // A KeyStore must be loaded before lookups; the Android keystore takes null because it is
      // not read from a stream.
      androidKeyStore.load(null);
      SecretKey key = (SecretKey) androidKeyStore.getKey(KEY_ALIAS, null);
      if (key != null) return key;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A key saved by an earlier version in the app's key store file.
    File keyStoreFile = keyStoreFile(context);
    if (keyStoreFile.exists()) {
      try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(fis, null);
        // The file is read with no store password and the key with an empty one; a missing alias
        // returns null.
        return (SecretKey) ks.getKey(KEY_ALIAS, new char[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  static void saveKey(Context context, byte[] keyData) {
    SecretKey secretKey = new SecretKeySpec(keyData, "AES");
    KeyStore.SecretKeyEntry keyStoreEntry = new KeyStore.SecretKeyEntry(secretKey);
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
      ks.load(null);
      // The device keeps the key; JsonDecryptor only decrypts with it (AES-CTR, no padding).
      ks.setEntry(KEY_ALIAS, keyStoreEntry, new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      // Runs only after setEntry succeeds, so a failed import leaves the file for loadKey to fall
      // back on.
      keyStoreFile(context).delete();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static File keyStoreFile(Context context) {
    File filesDir = context.getFilesDir();
    return new File(filesDir, KEY_STORE_FILE_NAME);
  }
}
