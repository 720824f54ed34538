package com.nd.smartcan.accountclient;

/**
 * 账户监听器
 *
 */
public interface AccountListener {
    /**
     *当前操作完成
     */
    public void onComplete();
}
