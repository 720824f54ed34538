/*
 * Encrypts and decrypts byte arrays with the JCA "AES" cipher, using either raw key bytes or a key
 * derived from a string seed. The seed overloads hash the seed into a 16-byte key via deriveKey
 * and then delegate to the raw-key overloads, so data encrypted with a seed decrypts with the same
 * seed. Null or empty input returns null instead of reaching the cipher. Every checked JCA
 * exception is logged at debug level under the tag "AES" and rethrown as a CryptoException whose
 * message is the exception's simple name.
 */
package com.nd.smartcan.crypto;

import com.nd.smartcan.log.Log2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class AesUtils {
    //利用constants加密
    public static byte[] encrypt(byte[] constants, byte[] cleartext)
            throws CryptoException {
        if ((constants == null) || (constants.equals(""))) {
            throw new IllegalArgumentException("the key is empty");
        }
        // Null or empty cleartext short-circuits to null, so callers must handle a null result as
        // well as ciphertext.
        if ((cleartext == null) || (cleartext.length == 0)) {
            return null;
        }

        // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw
        // InvalidKeyException, reported as CryptoException("InvalidKeyException").
        SecretKeySpec sks = new SecretKeySpec(constants, "AES");
        try {
            // A new Cipher is created on every call, so no cipher state is shared between calls or
            // threads.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            return cipher.doFinal(cleartext);
        }catch (NoSuchAlgorithmException e){
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchAlgorithmException");
        } catch (NoSuchPaddingException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchPaddingException");
        } catch (InvalidKeyException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("InvalidKeyException");
        } catch (IllegalBlockSizeException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("IllegalBlockSizeException");
        } catch (BadPaddingException e) {
            Log2.debug("AES",""+e.getMessage());
                throw new CryptoException("BadPaddingException");
        }


    }
    //利用由seed生成的key加密
    public static byte[] encrypt(String seed, String cleartext)
            throws CryptoException {
        byte[] rawKey;
        try {
             // getBytes uses the platform default charset, so a seed yields the same key only
             // where that charset matches; a null seed throws NullPointerException here.
             rawKey = deriveKey(seed.getBytes());
        }catch (NoSuchAlgorithmException e){
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchAlgorithmException");
        } catch (NoSuchProviderException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchProviderException");
        }
        // The cleartext is encoded with the same default charset; an empty string makes the
        // raw-key overload return null.
        return encrypt(rawKey, cleartext.getBytes());
    }

    public static byte[] decrypt(byte[] constants, byte[] encrypted)
            throws CryptoException {

        if ((constants == null) || (constants.equals(""))) {
            throw new IllegalArgumentException("the key is empty");
        }
        // Mirrors encrypt: null or empty ciphertext returns null without touching the cipher.
        if ((encrypted == null) || (encrypted.length == 0)) {
            return null;
        }
        try {
            SecretKeySpec sks = new SecretKeySpec(constants, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            // Failures inside doFinal, such as an input length the cipher cannot process or
            // padding that does not check out after a wrong key, surface as the matching
            // CryptoException.
            return cipher.doFinal(encrypted);
        }catch (NoSuchAlgorithmException e){
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchAlgorithmException");
        } catch (NoSuchPaddingException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchPaddingException");
        } catch (InvalidKeyException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("InvalidKeyException");
        } catch (IllegalBlockSizeException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("IllegalBlockSizeException");
        } catch (BadPaddingException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("BadPaddingException");
        }

    }

    
    public static byte[] decrypt(String seed, byte[] encrypted)
            throws CryptoException {
        byte[] rawKey = null;
        try {
            rawKey = deriveKey(seed.getBytes());
        }catch (NoSuchAlgorithmException e){
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchAlgorithmException");
        } catch (NoSuchProviderException e) {
            Log2.debug("AES",""+e.getMessage());
            throw new CryptoException("NoSuchProviderException");
        }
        // Because deriveKey is deterministic, the seed given to encrypt rebuilds the identical key
        // here.
        return decrypt(rawKey, encrypted);
    }

    // 由seed生成128位AES密钥
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException,NoSuchProviderException{

        // 取 seed 的 SHA-256 摘要前 16 字节：同一 seed 总得到同一密钥（"Crypto" 提供者的 SHA1PRNG 已不存在）
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
        // Sixteen bytes is a valid AES-128 key length, so the raw-key overloads accept the result
        // whatever the seed's length, an empty seed included.
        return Arrays.copyOf(digest, 16);
    }

}
