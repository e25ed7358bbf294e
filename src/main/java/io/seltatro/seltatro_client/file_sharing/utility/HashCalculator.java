/*
 * Computes hex digests: SHA-1 of a file's bytes and SHA-256 of a string's UTF-8 bytes, both
 * formatted by StringUtil.bytesToHex.
 */
package io.seltatro.seltatro_client.file_sharing.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCalculator {
    public static String SHA1(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[1024];
        // The file is fed to the digest in 1024-byte chunks, so it is never held in memory whole.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return StringUtil.bytesToHex(digest.digest());
    }

    public static String SHA256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Encoding as UTF-8 keeps the hash independent of the device's default charset.
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        return StringUtil.bytesToHex(hash);
    }
}
