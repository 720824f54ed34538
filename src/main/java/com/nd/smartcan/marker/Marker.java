package com.nd.smartcan.marker;

/**
 * 标记接口
 */
public interface Marker {
}
