package com.jalvidor.base.common.util;

/**
 * 会话变化的信息: 服务端回的状态码和说明
 */
public class SessionInfo {

    public final int code;
    public final String message;

    public SessionInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
