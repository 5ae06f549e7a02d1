/*
 * Stands in for the app's native string library, which is not shipped: the request signature is
 * computed here in Java as the MD5 of the input's UTF-8 bytes, written as 32 lowercase hex
 * characters (ASCII bytes).
 */
package cn.cydevex.jni;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringKit {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] encodeMD5Native(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = (byte) HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = (byte) HEX[digest[i] & 0xf];
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
