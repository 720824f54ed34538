/*
 * Error response body holding only a message string.
 */
package com.jalvidor.base.ui.entity;

/**
 * 接口出错时的返回体
 */
public class ErrorInfo {

    public String message;
}
