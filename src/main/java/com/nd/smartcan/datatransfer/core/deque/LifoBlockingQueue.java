/*
 * Blocking deque whose offer inserts at the head, so take and poll return the newest item first.
 */
package com.nd.smartcan.datatransfer.core.deque;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 后进先出的阻塞队列: 新任务放在队首, 最先被取出
 */
public class LifoBlockingQueue<T> extends LinkedBlockingDeque<T> {

    @Override
    public boolean offer(T t) {
        return super.offerFirst(t);
    }
}
