/*
 * Encrypts and decrypts string values with AES, building the key string from a package name, class
 * name and attribute name. encryptData and decryptData both build the key through buildKey.
 * Encryption text-encodes the AES output with CodecUtils, and decryption decodes before
 * decrypting, so the two are inverse only when given the same three names. The UC variants fix
 * those names to constants. Every failure path (empty key, empty input, CryptoException) returns
 * an empty string, so callers cannot tell an error from an empty value.
 */
package com.nd.smartcan.accountclient.util;

import android.text.TextUtils;

import com.nd.smartcan.crypto.AesUtils;
import com.nd.smartcan.commons.util.crypto.CodecUtils;
import com.nd.smartcan.crypto.CryptoException;
import com.nd.smartcan.log.Log2;

/**
 * 数据加密工具
 */
public final class DataEncryptionUtils {

    /**
     * 加密用户中心某个属性的值
     *
     * @param packageName 包名
     * @param className   实现类名
     * @param targetAttr  属性名
     * @param rawData     原数据
     * @return 加密数据
     */
    public static String encryptData(String packageName, String className, String targetAttr, String rawData) {
        // The key is empty only when packageName or className is empty.
        String key = buildKey(packageName, className, targetAttr);
        if (TextUtils.isEmpty(key)) {
            Log2.debug("DataEntryptionUtils", "key should be set!");
            return "";
        }
        if (TextUtils.isEmpty(rawData)) {
            Log2.debug("DataEntryptionUtils", "data is null!");
            return "";
        }

        try {
            // The AES bytes become text through CodecUtils.encode; decryptData undoes the two
            // steps in reverse order.
            return CodecUtils.encode(AesUtils.encrypt(key, rawData));
        } catch (CryptoException e) {
            Log2.debug("DataEntryptionUtils", e.getMessage());
            return "";
        }
    }

    /**
     * 加密用户中心数据
     *
     * @param rawData 原数据
     * @return 加密数据
     */
    public static String encryptUcData(String rawData) {
        String packageName = "com.nd.smartcan.accountclient";
        String className = "UCManager";
        // className is passed as the attribute too, so the key ends with the class name twice;
        // decryptUcData does the same, so its key matches.
        return encryptData(packageName, className, className, rawData);
    }

    /**
     * 解密用户中心数据
     *
     * @param encryData 待解密数据
     * @return 解密后的数据
     */
    public static String decryptUcData(String encryData) {
        String packageName = "com.nd.smartcan.accountclient";
        String className = "UCManager";
        return decryptData(packageName, className, className, encryData);
    }

    /**
     * 解密用户中心某个属性的值
     *
     * @param packageName   包名
     * @param className     实现类名
     * @param targetAttr    属性名
     * @param encryptedData 待解密的数据
     * @return 解密后的数据
     */
    public static String decryptData(String packageName, String className, String targetAttr, String encryptedData) {
        String key = buildKey(packageName, className, targetAttr);
        if (TextUtils.isEmpty(key)) {
            Log2.debug("DataEntryptionUtils", "key should be set!");
            return "";
        }
        if (TextUtils.isEmpty(encryptedData)) {
            Log2.debug("DataEntryptionUtils", "data is null!");
            return "";
        }

        try {
            // The decrypted bytes are turned into a String with the platform default charset.
            return new String(AesUtils.decrypt(key, CodecUtils.decode(encryptedData)));
        } catch (CryptoException e) {
            Log2.debug("DataEntryptionUtils", e.getMessage());
            return "";
        }
    }

    /**
     * 构建KEY
     *
     * @param packageName 包名
     * @param className   实现类名
     * @param targetAttr  属性名
     * @return KEY
     */
    private static String buildKey(String packageName, String className, String targetAttr) {
        if (TextUtils.isEmpty(packageName)) {
            Log2.debug("DataEntryptionUtils", "packageName is null");
            return "";
        } else if (TextUtils.isEmpty(className)) {
            Log2.debug("DataEntryptionUtils", "className is null");
            return "";
        }

        // The class name is inserted after the first package segment. Example: packageName
        // "a.b.c", className "K", targetAttr "x" gives "a" + "." + "K" + ".b.c" + ".x" =
        // "a.K.b.c.x".
        int i = packageName.indexOf(".");
        StringBuilder sb = new StringBuilder();
        if (i >= 0) {
            sb.append(packageName.substring(0, i));
            sb.append(".");
            sb.append(className);
            sb.append(packageName.substring(i, packageName.length()));
        } else {
            sb.append(packageName);
            sb.append(".");
            sb.append(className);
        }
        // An empty targetAttr leaves the attribute segment off.
        if (!TextUtils.isEmpty(targetAttr)) {
            sb.append(".");
            sb.append(targetAttr);
        }

        return sb.toString();
    }

}
