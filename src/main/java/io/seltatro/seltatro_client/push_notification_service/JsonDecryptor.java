/*
 * Decrypts a Base64 payload whose first 16 bytes are the AES-CTR IV, using the key from
 * SecureKeyStorage, then parses the plaintext as a JSON object; failures inside the try yield
 * null.
 */
package io.seltatro.seltatro_client.push_notification_service;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class JsonDecryptor {

  static JSONObject decryptPayload(Context context, String ciphertext) {
    byte[] messageBytes = Base64.decode(ciphertext, Base64.NO_PADDING);
    try {
      SecretKey key = SecureKeyStorage.loadKey(context);
      IvParameterSpec iv = new IvParameterSpec(messageBytes, 0, 16);
      Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      // CTR without padding keeps the length: a 48-byte message yields 32 bytes of JSON after the
      // IV.
      byte[] jsonBytes = cipher.doFinal(messageBytes, 16, messageBytes.length - 16);
      String json = new String(jsonBytes, StandardCharsets.UTF_8);
      return parseJson(json);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static JSONObject parseJson(String json) {
    try {
      // A top level that is not an object throws ClassCastException, which decryptPayload's catch
      // turns into null.
      return (JSONObject) new JSONTokener(json).nextValue();
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
