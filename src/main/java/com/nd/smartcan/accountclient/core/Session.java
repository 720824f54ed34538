/*
 * Mutable holder for the current login's token data. The MAC key may be stored encrypted:
 * setEncryptedMacKey records a state flag, and getMacKey decrypts on the first read when that flag
 * is 1. The decryption replaces the stored value with plaintext and clears the flag.
 */
package com.nd.smartcan.accountclient.core;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.util.DataEncryptionUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 会话信息
 *
 */

public final class Session implements Serializable {

    // token
    private String accessToken;

    // token 过期时间
    private Date expiresAt;

    // refresh_token
    private String refreshToken;

    // mac_key
    private String macKey;

    // mac_algorithm
    private String macAlgorithm;

    // 服务器时间
    private Date serverTime;

    /**
     * 1 means macKey holds ciphertext still to be decrypted; 0 or any other value means it is
     * returned as stored.
     */
    private int keyState = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * 获取macKey 和 AES解密；需保证返回的字符串永远是未加密的
     *
     * @return
     */
    public String getMacKey() {

        // 确保每次读取的是新值
        if (!TextUtils.isEmpty(this.macKey) && keyState == 1) {

            synchronized (this) {
                // Checked again under the lock, so that two threads passing the outer test decrypt
                // only once.
                if (keyState == 1) {
                    macKey = DataEncryptionUtils.decryptUcData(this.macKey);
                    keyState = 0;
                }
            }
        }
        return macKey;
    }

    public void setMacKey(String macKey) {
        // Leaves keyState as it is, so if an earlier setEncryptedMacKey set it to 1, this value is
        // still run through decryption on the next read.
        this.macKey = macKey;
    }

    /**
     * 设置已加密的macKey
     *
     * @param data
     */
    public void setEncryptedMacKey(String data, int lockState) {
        this.macKey = data;
        keyState = lockState;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public void setMacAlgorithm(String macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }
}
