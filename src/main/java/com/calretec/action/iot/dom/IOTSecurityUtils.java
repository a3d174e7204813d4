/*
 * AES helpers for page script: each encrypt or decrypt call first picks one of two fixed seeds by
 * isLocal, stores the MD5 of it in aesKey, and uses characters 8 to 23 of that string as the
 * cipher key. Byte results come back as uppercase hex.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

import com.calretec.action.iot.lib.SecurityUtils;

public class IOTSecurityUtils {

    private String aesKey = "";

    @JavascriptInterface
    public String setAesKey(int isLocal) {
        // Any value other than 1, including 0 or a negative number, selects the second seed.
        if (isLocal == 1) {
            aesKey = SecurityUtils.md5Hex("AES_KEY_SEED_PLACEHOLDER_1");
        } else {
            aesKey = SecurityUtils.md5Hex("AES_KEY_SEED_PLACEHOLDER_2");
        }
        return aesKey;
    }

    @JavascriptInterface
    public String encryptByte(String payload, int isLocal) {
        setAesKey(isLocal);
        byte[] bytes = SecurityUtils.hexToBytes(payload);
        // substring(8, 24) yields 16 characters, so aesKey must be at least 24 characters long or
        // this throws.
        byte[] result = SecurityUtils.aesEncrypt(bytes, aesKey.substring(8, 24));
        return SecurityUtils.toHexUpper(result);
    }

    @JavascriptInterface
    public String encryptString(String origin, int isLocal){
        setAesKey(isLocal);
        return SecurityUtils.aesEncryptHex(origin,aesKey.substring(8, 24));
    }

    @JavascriptInterface
    public String decrypt(String payload, int isLocal) {
        setAesKey(isLocal);
        byte[] original = SecurityUtils.hexToBytes(payload);
        byte[] decrypt = SecurityUtils.aesDecrypt(original, aesKey.substring(8, 24));
        // A null from aesDecrypt is handed back as null instead of hex.
        return decrypt == null ? null : SecurityUtils.toHexUpper(decrypt);
    }

    @JavascriptInterface
    public String MD5(String origin){
        return SecurityUtils.md5Hex(origin);
    }

}
