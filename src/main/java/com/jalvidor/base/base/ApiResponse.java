/*
 * Carries a manager's result payload plus a numeric extra to listeners.
 */
package com.jalvidor.base.base;

/**
 * manager 交给监听者的结果: 数据和附加值
 */
public class ApiResponse<T> {

    public T data;

    public long extra;
}
