/*
 * Turns a Base64 push field into a JSON object by decrypting it with AES in CTR mode, using the
 * key from SecureKeyStorage, and parsing the result. Any failure inside the try block yields null.
 */
package io.seltatro.seltatro_client.push_notification_receiver;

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
    static JSONObject decryptPayload(Context context, String base64) {
        // NO_PADDING is passed to the decoder. Decoding errors happen before the try block, so
        // they reach the caller instead of becoming null.
        byte[] cipherText = Base64.decode(base64, Base64.NO_PADDING);

        try {
            SecretKey         key   = SecureKeyStorage.loadKey(context);
            // The first 16 bytes carry the IV
            IvParameterSpec   iv    = new IvParameterSpec(cipherText, 0, 16);
            Cipher            aes   = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, key, iv);
            // Everything after the 16-byte IV is ciphertext. CTR without padding gives plaintext
            // of the same length.
            byte[]            data  = aes.doFinal(cipherText, 16, cipherText.length - 16);
            String            json  = new String(data, StandardCharsets.UTF_8);
            return parseJson(json);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static JSONObject parseJson(String json) {
        try {
            Object object = new JSONTokener(json).nextValue();
            // A top-level value that isn't an object makes this cast throw, and the caller's catch
            // turns that into null.
            return (JSONObject) object;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
