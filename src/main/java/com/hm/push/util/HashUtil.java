package com.hm.push.util;

import java.security.MessageDigest;

public class HashUtil {

    /**
     * lowercase hex MD5; its first 16 characters are the AES key.
     */
    public static String keyDigest(String src) {
        return hex("MD5", src);
    }

    /**
     * lowercase hex SHA-1 of the dispatch request's sign.
     */
    public static String signDigest(String src) {
        return hex("SHA-1", src);
    }

    private static String hex(String algorithm, String src) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error("HashUtil", algorithm + " failed", e);
            return "";
        }
    }
}
