package com.nd.smartcan.net.core;

/**
 * 标记接口：以此类型解析时返回原始JSON的包装对象
 *
 */
public interface RequestBase {
}
