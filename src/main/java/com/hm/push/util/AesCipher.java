/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, building key and IV
 * from an int token through buildKey. Ciphertext travels as URL-safe Base64 without line breaks.
 * Both methods catch every exception, log the token and return null.
 */
package com.hm.push.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    // The key doubles as the IV; when hashed, only the first 16 characters of the digest are used
    private static String buildKey(int token, boolean hashed) {
        String key = "vendor" + token + "!&$_";
        if (hashed)
            return HashUtil.keyDigest(key).substring(0, 16);
        return key;
    }

    /**
     * Returns the Base64 text bytes of the ciphertext, not the raw ciphertext; null means a
     * failure that was only logged.
     */
    public static byte[] encrypt(int token, byte[] src) {
        byte[] encrypted = null;
        try {
            String key = buildKey(token, true);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
            SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, iv);
            byte[] encryptedBytes = cipher.doFinal(src);
            encrypted = Base64.encode(encryptedBytes, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            Logger.error("encrypt", "token is " + token, e);
        }
        return encrypted;
    }

    /**
     * Expects src in the same URL-safe, unwrapped Base64 form that encrypt produces, but builds
     * its key with hashing turned off; it returns null if key setup, decoding or the padding check
     * throws.
     */
    public static byte[] decrypt(int token, byte[] src) {
        byte[] origin = null;
        try {
            String key = buildKey(token, false);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
            SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, iv);
            byte[] originalByte = Base64.decode(src, Base64.NO_WRAP | Base64.URL_SAFE);
            origin = cipher.doFinal(originalByte);
        } catch (Exception e) {
            Logger.error("decrypt", "token is " + token, e);
        }
        return origin;
    }
}
