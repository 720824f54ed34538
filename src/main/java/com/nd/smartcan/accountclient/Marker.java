package com.nd.smartcan.accountclient;

/**
 *  标记接口。
 */
public interface Marker {
}
