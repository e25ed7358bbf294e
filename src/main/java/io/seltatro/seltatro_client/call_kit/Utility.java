package io.seltatro.seltatro_client.call_kit;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.PowerManager;

public class Utility {
    static final String SELTATRO_SHEME = "seltatro";

    /**
     * Turns a call handle into a URI with the seltatro scheme, e.g. handle 42 gives "seltatro:42".
     */
    public static Uri addressFromCallHandle(long handle){
        return Uri.fromParts(SELTATRO_SHEME, String.valueOf(handle), null);
    }

    /**
     * A screen that is off counts as locked; with the screen on, the keyguard state decides.
     */
    static boolean isPhoneLocked(Context context){
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        boolean isScreenOn = powerManager.isInteractive();
        if(isScreenOn){
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            return keyguardManager.isKeyguardLocked();
        }
        else{
            return true;
        }
    }

    static final float MAX_USER_PICTURE_WIDTH = 200;
    static final float MAX_USER_PICTURE_HEIGHT = 200;

    /**
     * Scales so the longer side becomes 200, keeping the aspect ratio. For example, 800x400
     * becomes 200x100, and 100x50 is enlarged to 200x100.
     */
    public static Bitmap resizeUserImage(Bitmap userImage){
        if(userImage == null)
            return null;
        int width = userImage.getWidth();
        int height = userImage.getHeight();

        float maxSize = Math.max(width, height);
        float scale = MAX_USER_PICTURE_WIDTH / maxSize;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                userImage, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled, so callers must not use it after this call, unless the
        // picture's longer side is already 200 and it comes back as the same bitmap.
        if (resizedBitmap != userImage) userImage.recycle();
        return resizedBitmap;
    }

    /**
     * @param input hex string
     * @return byte array
     */
    public static byte[] decodeHexString(String input)
    {
        // Each byte needs two hex digits, so an odd length cannot be decoded.
        if (input.length() % 2 == 1) {
            // Invalid hex string.
            return null;
        }

        byte[] bytes = new byte[input.length() / 2];
        for ( int i = 0; i < input.length(); i += 2) {
            int high = Character.digit(input.charAt(i), 16);
            if (high == -1) {
                // Invalid hex character.
                return null;
            }

            int low = Character.digit(input.charAt(i + 1), 16);
            if (low == -1) {
                // Invalid hex character.
                return null;
            }

            // The first digit is the upper four bits, e.g. "1a" gives 1*16 + 10 = 26.
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }
}
