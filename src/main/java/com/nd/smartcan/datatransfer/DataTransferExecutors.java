/*
 * Factory methods for the engine's defaults: a fixed-size thread pool with a FIFO or LIFO work
 * queue, the HTTP file downloader, the default data processor, and storage. Pool threads come from
 * a private factory that names them and sets their priority.
 */
package com.nd.smartcan.datatransfer;

import android.content.Context;

import com.nd.smartcan.datatransfer.core.QueueType;
import com.nd.smartcan.datatransfer.core.deque.LifoBlockingQueue;
import com.nd.smartcan.download.http.FileDownloader;
import com.nd.smartcan.download.http.MafFileDownloader;
import com.nd.smartcan.marker.Marker;
import com.nd.smartcan.download.processor.DataProcessor;
import com.nd.smartcan.download.processor.FileDownloadProcessor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataTransferExecutors {

    public static Executor createExecutor(int poolSize, int threadPriority, QueueType queueType) {
        boolean lifo = false;
        if (queueType == QueueType.LIFO) {
            lifo = true;
        }

        // With LIFO the most recently submitted waiting transfer runs next; any other queue type
        // gives first-in first-out.
        BlockingQueue<Runnable> taskQueue = lifo ? new LifoBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are equal and the queue is unbounded, so exactly poolSize threads
        // run tasks and extra submissions wait; keep-alive 0 has no effect on core threads.
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
                createThreadFactory(threadPriority, "smartcanmaf-pool-"));
    }

    public static FileDownloader createDownloader(Context context) {
        return new MafFileDownloader(context);
    }

    public static Marker createStorage(Context context) {
        return null;
    }

    public static DataProcessor createProcessor() {
        return new FileDownloadProcessor();
    }

    private static ThreadFactory createThreadFactory(int threadPriority, String threadNamePrefix) {
        return new NamedThreadFactory(threadPriority, threadNamePrefix);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Shared across factories so each pool gets its own number, starting at 1.
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final ThreadGroup          group;
        private final AtomicInteger        threadNumber = new AtomicInteger(1);
        private final String               namePrefix;
        private final int priority;

        NamedThreadFactory(int priority, String threadNamePrefix) {
            this.priority = priority;
            group = Thread.currentThread().getThreadGroup();
            // For the first factory with prefix "smartcanmaf-pool-", names become
            // "smartcanmaf-pool-1-thread downOrUpFile-1", then "-2" and so on.
            namePrefix = threadNamePrefix + POOL_NUMBER.getAndIncrement() +"-thread" + " " + "downOrUpFile" +"-";

        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 means the platform default; the thread group is that of the thread
            // which created the factory.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Threads inherit daemon status from their creator, so it is cleared to keep them
            // non-daemon.
            if (t.isDaemon()) t.setDaemon(false);
            t.setPriority(priority);
            return t;
        }
    }

}
