package com.nd.smartcan.accountclient.callback;

/**
 * 用户中心服务
 */
public interface UcMarker {
}
