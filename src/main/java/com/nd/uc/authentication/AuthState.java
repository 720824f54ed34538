/*
 * Serializable holder for the signed-in user's id, token data and server-time sync anchor.
 * AuthenticationManager reads and writes it, and the service client returns it in non-main
 * processes.
 */
package com.nd.uc.authentication;

import com.nd.uc.authentication.model.TokenInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含用户ID、服务器时间、ACCESS_TOKEN、REFRESH_TOKEN等字段。
 *
 */
public final class AuthState implements Serializable {

    private long userId;
    private long serverTime;
    private List<Long> items = new ArrayList<Long>();
    private long syncTime;
    private TokenInfo token;

    /**
     * 用户ID
     */
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * 上次服务器时间
     */
    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this state.
     */
    public List<Long> getItems() {
        return items;
    }

    /**
     * 同步服务器时间时的设备开机时长
     */
    public long getSyncTime() {
        // The SystemClock.elapsedRealtime value taken at the last token or server-time refresh.
        // Current uptime minus this value ages the token's server time.
        return this.syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * ACCESS_TOKEN、REFRESH_TOKEN等信息
     */
    public TokenInfo getToken() {
        return token;
    }

    public void setToken(TokenInfo token) {
        this.token = token;
    }

}
