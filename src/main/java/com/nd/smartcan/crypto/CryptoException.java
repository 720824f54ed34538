/*
 * Checked exception that AesUtils throws, carrying only a message naming the failure.
 */
package com.nd.smartcan.crypto;

public class CryptoException extends Exception {
    public CryptoException(String msg) {
        super(msg);
    }
}
