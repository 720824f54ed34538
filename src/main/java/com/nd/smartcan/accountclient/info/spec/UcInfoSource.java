/*
 * Contract for objects that expose a user-center URI; UcInfo implements it.
 */
package com.nd.smartcan.accountclient.info.spec;

/**
 * 用户中心信息数据源
 */
public interface UcInfoSource {
    String getUri();
}
