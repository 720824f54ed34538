/*
 * Turns a UTF-8 string into a 32-character lowercase hex MD5 digest.
 */
package com.jalvidor.base.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码摘要: 发给服务端的是 MD5 的小写十六进制串
 */
public class PasswordUtil {

    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes a negative byte unsigned: -1 becomes 255 and prints "ff", and 10
                // prints "0a", so each byte always gives two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required JDK algorithm, so this path is treated as impossible and rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
