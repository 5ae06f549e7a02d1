package cn.cydevex.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class StringUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    // 6 to 20 visible ASCII characters: letters, digits and punctuation, no spaces.
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[\\x21-\\x7E]{6,20}$");
    // The country code is entered apart, so only the local digits are checked.
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9]{6,15}$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex md5 of the UTF-8 bytes of s.
     */
    public static String md5(String s) {
        try {
            return toHex(md5(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The password form the server keeps: the hex md5 of the plain text.
     */
    public static String encryptPassword(String password) {
        return md5(password);
    }

    public static String encodePassword(String password) {
        return encryptPassword(password);
    }

    public static String encode(String password) {
        return encryptPassword(password);
    }

    /**
     * Length of s in bytes in the charset, or its char count when the charset is unknown.
     */
    public static int getByteLength(String s, String charset) {
        try {
            return s.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            return s.length();
        }
    }

    public static boolean isPasswordValid(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }

    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }
}
