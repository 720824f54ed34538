/*
 * Encrypts and decrypts strings with AES, deriving the key text from a package name, a class name
 * and an optional method name. Both directions build the key with buildKey and reject an empty key
 * or empty data. Every failure is reported by returning an empty string, the same result as empty
 * input. Encrypted output is the AES bytes passed through CodecUtils.encode, and decrypt expects
 * exactly that encoding.
 */
package com.nd.uc.authentication.util;

import android.text.TextUtils;

import com.nd.smartcan.crypto.AesUtils;
import com.nd.smartcan.commons.util.crypto.CodecUtils;
import com.nd.smartcan.crypto.CryptoException;
import com.nd.smartcan.log.Log2;

/**
 * DataEncryptionUtils 主要用于加密和解密数据传输过程中的数据
 */

public final class DataEncryptionUtils {

    /**
     * 对传输数据进行解密
     * @param packageName 要校验的空间的包名
     * @param className   要校验的空间的类名称（Manager类所在的地方：如Login的类所在的包为core，可传入包名core，类名为LoginManager可传入Login）
     * @param methodName  要校验的空间类的方法名称
     * @param data 要解密的数据
     * @return String返回值,解密后的字符串
     */
    public static String decrypt(String packageName, String className, String methodName, String data){
        String key = buildKey(packageName, className, methodName);
        if(TextUtils.isEmpty(key)) {
            Log2.debug("DataEntryptionUtils", "key should be set!");
            return "";
        }
        if(TextUtils.isEmpty(data)){
            Log2.debug("DataEntryptionUtils", "data is null!");
            return "";
        }
        try {
            // Reverses encrypt: the text is decoded first, then AES-decrypted. The bytes become a
            // String using the platform default charset.
            byte[] result = AesUtils.decrypt(key, CodecUtils.decode(data));
            return new String(result);
        } catch (CryptoException e) {
            Log2.debug("DataEntryptionUtils", e.getMessage());
        }
        return "";
    }
    /**
     * 对传输数据进行解密，采用默认参数
     * 空间Id，类名，方法名
     * @param data 要解密的数据
     */

    public static String decrypt(String data){
        // Uses the same fixed triple as encrypt(String), so the two single-argument methods
        // round-trip.
        return decrypt("com.nd.smartcan.accountclient", "UCManager", "UCManager", data);
    }

   /**
     * 对传输数据进行加密
     * @param packageName 要校验的空间的包名
     * @param className   要校验的空间的类名称
     * @param methodName  要校验的空间类的方法名称
     * @param data 要加密的数据
     * @return String返回值,加密后的字符串
     */
    public static String encrypt(String packageName,String className,String methodName,String data){
        String key = buildKey(packageName, className, methodName);
        if(TextUtils.isEmpty(key)) {
            Log2.debug("DataEntryptionUtils", "key should be set!");
            return "";
        }
        if(TextUtils.isEmpty(data)){
            Log2.debug("DataEntryptionUtils", "data is null!");
            return "";
        }
        try {
            // The AES bytes are encoded back to text so the result can travel as a string.
            byte[] result = AesUtils.encrypt(key, data);
            return CodecUtils.encode(result);
        }catch (CryptoException e){
            Log2.debug("DataEntryptionUtils", e.getMessage());
        }
        return "";
    }
    /**
     * 根据默认参数对传输数据进行加密
     * @param data 要加密的数据
     */
    public static String encrypt(String data){
        return encrypt("com.nd.smartcan.accountclient","UCManager", "UCManager", data);
    }
    /**
     * 构建密钥
     * @param className   获取空间的类名称（Manager类所在的地方：如Login的类所在的包为core，可传入包名core，类名为LoginManager可传入Login）
     * @param packageName 获取空间的包名
     * @param methodName  获取空间的方法
     * @return String返回值，密钥
     */
    private static String buildKey(String packageName,String className, String methodName){
        if (TextUtils.isEmpty(packageName)){
            Log2.debug("DataEntryptionUtils", "packageName is null");
            return "";
        }

        if (TextUtils.isEmpty(className)){
            Log2.debug("DataEntryptionUtils", "className is null");
            return "";
        }
        // The className is spliced in after the first package segment: "p.q.r", "C", "m" gives
        // "p.C.q.r.m". With no dot, "p", "C", "m" gives "p.C.m".
        int position = packageName.indexOf(".");
        StringBuilder key = new StringBuilder();
        if(position >= 0) {
            key.append(packageName.substring(0, position)).append(".").append(className).append(packageName.substring(position, packageName.length()));
        }else {
            key.append(packageName).append(".").append(className);
        }
        // Unlike the two required parts, an empty methodName just leaves the suffix off.
        if (!TextUtils.isEmpty(methodName)) {
            key.append(".").append(methodName);
        }
        return key.toString();
    }
}
