/*
 * Serializable holder for one authenticated session's tokens, filled through setters. The MAC key
 * may be stored in encrypted form: setEncryptedMacKey records the value with its flag. The first
 * getMacKey call while the flag is 1 decrypts the key in place and clears the flag, so later calls
 * return the stored plaintext without decrypting again.
 */
package com.nd.uc.authentication.model;

import android.text.TextUtils;

import com.nd.uc.authentication.util.DataEncryptionUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 认证结果<br>
 */
public final class TokenInfo implements Serializable{

    private String accessToken;//access token

    private Date expiresAt;//过期时间

    private String refreshToken;//更新

    private String macKey;//mac秘钥

    private String macAlgorithm;//mac算法

    private Date serverTime;//服务器时间

    /**
     *  macKey 加密标志位<br>
     *  macKey 0 表示未加密，1 表示加密<br>
     */
    private int encryptFlag = 0;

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

    public String getMacKey() {
        // The unsynchronized check skips locking in the common case, and the second check under
        // the lock keeps two threads from decrypting the same value twice. An empty or null key is
        // returned as is and leaves the flag at 1.
        if (!TextUtils.isEmpty(macKey) && encryptFlag == 1) {
            synchronized (this) {
                if (encryptFlag == 1) {
                    macKey = DataEncryptionUtils.decrypt(macKey);
                    encryptFlag = 0;
                }
            }
        }
        return macKey;
    }

    /**
     * Leaves encryptFlag untouched, so a value set here while the flag is 1 will be passed to
     * decrypt on the next getMacKey call.
     */
    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    /**
     * 设置加密秘钥,及是否加密<br>
     *
     * @param macKey 加密秘钥<br>
     * @param encryptFlag 0 表示未加密，1 表示加密<br>
     */
    public void setEncryptedMacKey(String macKey,int encryptFlag){
        this.macKey = macKey;
        this.encryptFlag = encryptFlag;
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
