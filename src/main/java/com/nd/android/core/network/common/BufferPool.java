package com.nd.android.core.network.common;

/**
 * 网络读写缓冲池, 记录池的容量上限
 */
public class BufferPool {

    private final int sizeLimit;

    public BufferPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
}
