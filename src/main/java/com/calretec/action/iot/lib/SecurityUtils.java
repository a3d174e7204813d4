/*
 * Static helpers for MD5 digests, AES encryption and decryption, and hex conversion between bytes
 * and text. The digest and cipher methods encode strings as UTF-8 and use AES in CBC mode with
 * PKCS5 padding under a 16-character string key or a 16-byte key. They catch every exception,
 * print it and return null. A key of any other length also yields null without an attempt. Hex
 * text from toHexUpper or toHexLower has two digits per byte, which hexToBytes reads back.
 */
package com.calretec.action.iot.lib;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * generate MD5 from text
     * 
     * @param text
     * @return return null if error occurs
     */
    public static String md5Hex(String text) {
        // The result is 32 upper-case hex characters, since MD5 gives 16 bytes; it stays null if
        // encoding or the digest lookup fails.
        String md5Hex = null;
        try {
            byte[] in = text.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(in);
            md5Hex = toHexUpper(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Hex;
    }

    /**
     * AES encrypt with the given key, result as upper-case hex
     * 
     * @param text the text to be encoded
     * @param key
     * @return null if error occurs
     */
    public static String aesEncryptHex(String text, String key) {
        String aesHex = null;
        try {
            // A key of length 16 gives AES-128; a null key or any other length skips encryption
            // and returns null.
            if (key != null && key.length() == 16) {
                byte[] raw = key.getBytes("UTF-8");
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
                // Padding adds 1 to 16 bytes, so n input bytes give 16*(n/16+1) cipher bytes, e.g.
                // 5 bytes give 16 bytes and 32 hex characters, and 16 bytes give 32 bytes and 64
                // hex characters.
                aesHex = toHexUpper(encrypted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesHex;
    }

    /**
     * generate the MD5 digest bytes for the source bytes to be calculated
     * 
     * @param src
     * @return return null if error occurs
     */
    public static byte[] md5Digest(byte[] src) {
        // Returns the raw 16-byte digest; src is hashed exactly as given, with no text encoding
        // step.
        byte[] md5bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(src);
            md5bytes = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5bytes;
    }

    /**
     * the AES encrypt bytes for the source bytes by customized key
     * 
     * @param src
     * @param key
     * @return return null if error occurs
     */
    public static byte[] aesEncrypt(byte[] src, String key) {
        byte[] aesbytes = null;
        try {
            // Same key rule and cipher as aesEncryptHex, but the ciphertext is returned as bytes
            // instead of hex.
            if (key != null && key.length() == 16) {
                byte[] raw = key.getBytes("UTF-8");
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                aesbytes = cipher.doFinal(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesbytes;
    }

    /**
     * the AES encrypt bytes for the source bytes by customized key bytes
     * 
     * @param src
     * @param keyBytes
     * @return return null if error occurs.
     */
    public static byte[] aesEncryptWithKeyBytes(byte[] src, byte[] keyBytes) {
        byte[] aesbytes = null;
        try {
            // Key bytes are used directly, so any 16 bytes are accepted, including ones that are
            // not text; other lengths return null.
            if (keyBytes != null && keyBytes.length == 16) {
                SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                aesbytes = cipher.doFinal(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesbytes;
    }

    /**
     * Masking with 0xFF turns a signed byte into 0..255 first, so byte -1 becomes FF rather than a
     * sign-extended value; single digits are zero-padded, e.g. 10 becomes 0A. A null array throws
     * here, since this method has no catch.
     */
    public static String toHexUpper(byte[] myBuf) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < myBuf.length; i++) {
            String hex = Integer.toHexString(myBuf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    /**
     * Same digest as md5Hex, returned as the 16 raw bytes instead of hex text.
     */
    public static byte[] md5Bytes(String src) {
        byte[] out = null;;
        try {
            byte[] in = src.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(in);
            out = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Decrypt counterpart of aesEncrypt with the same length-16 key check; bad padding or any
     * other cipher failure is caught and gives null.
     */
    public static byte[] aesDecrypt(byte[] src, String key) {
        byte[] aesbytes = null;
        try {
            if (key != null && key.length() == 16) {
                byte[] raw = key.getBytes("UTF-8");
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                aesbytes = cipher.doFinal(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesbytes;
    }

    /**
     * Decrypt counterpart of aesEncryptWithKeyBytes, with the same 16-byte key rule and null on
     * failure.
     */
    public static byte[] aesDecryptWithKeyBytes(byte[] src, byte[] keyBytes) {
        byte[] aesbytes = null;
        try {
            if (keyBytes != null && keyBytes.length == 16) {
                SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                aesbytes = cipher.doFinal(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesbytes;
    }

    /**
     * Same as toHexUpper but with lower-case digits, e.g. byte 0xAB gives ab.
     */
    public static String toHexLower(byte[] myBuf) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < myBuf.length; i++) {
            String hex = Integer.toHexString(myBuf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toLowerCase(Locale.US));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits per byte, high digit first: "0aFF" gives {10, -1}. An empty string
     * gives null, an odd length ignores the last character, and a non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {

        if (hex.length() < 1) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
            // high*16+low lies in 0..255, and the byte cast wraps values above 127, so 255 is
            // stored as -1.
            result[i] = (byte) (high * 16 + low);
        }

        return result;
    }
}
