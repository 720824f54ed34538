/*
 * Singleton front for AuthenticationManager's token and server-time refreshes. It also holds a
 * switch flag that the manager reads when it signs requests.
 */
package com.nd.uc.authentication;

import com.nd.smartcan.net.core.ApiException;

/**
 * 自签名API外观类<br/>
 *
 */
public final class AuthFacade {

    /**
     * When true, signed requests carry auth-header-switch and their sdp-* header values are mixed
     * into the MAC. It is false by default.
     */
    protected boolean switchOn = false;
    private static volatile AuthFacade instance = null;

    private AuthFacade() {
    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static AuthFacade getInstance() {
        if (instance == null) {
            synchronized (AuthFacade.class) {
                if (instance == null) {
                    instance = new AuthFacade();
                }
            }
        }
        return instance;
    }

    /**
     * 刷新当前用户accessToken操作
     *
     * @throws ApiException
     */
    public void refreshToken() throws ApiException {
        AuthenticationManager.getInstance().refreshToken();
    }

    /**
     * 更新服务器时间
     *
     * @throws ApiException
     */
    public void refreshServerTime() throws ApiException {
        AuthenticationManager.getInstance().refreshServerTime();
    }

}
