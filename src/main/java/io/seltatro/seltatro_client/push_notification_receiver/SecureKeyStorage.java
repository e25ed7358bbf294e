package io.seltatro.seltatro_client.push_notification_receiver;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class SecureKeyStorage {
  private static final String KEY_STORE_FILE_NAME = "seltatro.keystore";
  private static final String KEY_ALIAS = "notification-key";

  static SecretKey loadKey(Context context) {
    File keyStoreFile = keyStoreFile(context);
    if (keyStoreFile.exists()) {
      try {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream fis = new FileInputStream(keyStoreFile);
        ks.load(fis, null);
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
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      ks.setEntry(KEY_ALIAS, keyStoreEntry, new KeyStore.PasswordProtection(new char[0]));
      FileOutputStream fos = new FileOutputStream(keyStoreFile(context));
      ks.store(fos, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static File keyStoreFile(Context context) {
    File filesDir = context.getFilesDir();
    return new File(filesDir, KEY_STORE_FILE_NAME);
  }
}
