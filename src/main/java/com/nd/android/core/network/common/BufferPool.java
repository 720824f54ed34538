/*
 * Takes an int size limit at construction.
 */
package com.nd.android.core.network.common;

/**
 * 网络读写缓冲池
 */
public class BufferPool {

    public BufferPool(int sizeLimit) {
    }
}
