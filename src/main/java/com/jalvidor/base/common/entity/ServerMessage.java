/*
 * Error body text that a failed request parses.
 */
package com.jalvidor.base.common.entity;

/**
 * 接口出错时服务端返回的说明
 */
public class ServerMessage {

    public String message;
}
