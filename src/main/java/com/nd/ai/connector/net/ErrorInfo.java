/*
 * Immutable after construction: a string code and a message.
 */
package com.nd.ai.connector.net;

/**
 * 请求失败的错误码和消息
 */
public class ErrorInfo {

    private String code;

    private String message;

    public ErrorInfo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
