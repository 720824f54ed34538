/*
 * Two task orders: first in first out, and last in first out.
 */
package com.nd.smartcan.datatransfer.core;

/**
 * 任务队列的处理顺序
 */
public enum QueueType {
    FIFO, LIFO
}
