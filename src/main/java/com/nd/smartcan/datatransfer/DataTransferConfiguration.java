/*
 * Immutable settings object for the transfer engine, filled through a Builder whose build()
 * supplies defaults for anything left unset: a fixed-size thread pool, a MafFileDownloader,
 * storage from DataTransferExecutors, and a Handler on the main thread. The resulting fields are
 * package-private so the engine and tasks read them directly, and the handler is what every task
 * uses to deliver listener callbacks.
 */
package com.nd.smartcan.datatransfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nd.smartcan.datatransfer.core.QueueType;
import com.nd.smartcan.download.http.FileDownloader;
import com.nd.smartcan.marker.Marker;
import com.nd.smartcan.logging.log2.Logger;

import java.util.concurrent.Executor;

/**
 * Immutable engine settings. Use Builder.build() to create one.
 */
public final class DataTransferConfiguration {
    final Context context;
    final Executor executor;
    /**
     * True only when an executor was already present at build time, false when build() created
     * one.
     */
    final boolean customExecutor;
    final FileDownloader downloader;
    final Marker cache;
    final int poolSize;
    final int threadPriority;
    final QueueType queueType;
    final Handler handler;

    private DataTransferConfiguration(DataTransferConfiguration.Builder builder) {
        downloader = builder.downloader;
        cache = builder.cache;
        executor = builder.executor;
        customExecutor = builder.customExecutor;
        queueType = builder.queueType;
        poolSize = builder.poolSize;
        threadPriority = builder.threadPriority;
        context = builder.context;
        handler = builder.handler;
    }

    public static class Builder {

        public static final QueueType DEFAULT_QUEUE_TYPE = QueueType.FIFO;
        private Context context;
        private Executor executor;
        private boolean customExecutor = false;
        private FileDownloader downloader;
        private Marker cache;
        /**
         * Pool size and priority both default to 3; the priority is passed to Thread.setPriority,
         * which accepts only 1 to 10.
         */
        private int poolSize = 3;
        private int threadPriority = 3;
        private QueueType queueType = DEFAULT_QUEUE_TYPE;
        private Handler handler;

        public Builder(Context context) {
            // Keeps the application context rather than the one passed in, and throws
            // NullPointerException when context is null.
            this.context = context.getApplicationContext();
        }

        public DataTransferConfiguration.Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }


        public DataTransferConfiguration.Builder setDownloader(FileDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /**
         * @param threadPoolSize number of threads in the pool, default 3
         * @return this builder
         */
        public DataTransferConfiguration.Builder setPoolSize(int threadPoolSize) {
            // The pool size only takes effect when build() creates the executor itself; with an
            // executor already set it is ignored, hence the warning.
            if (executor != null) {
                Logger.warn("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls " +
                        "can overlap taskExecutor()  calls.");
            }
            this.poolSize = threadPoolSize;
            return this;
        }

        /**
         * Builds configured {@link DataTransferConfiguration} object
         */
        public DataTransferConfiguration build() {
            // Defaults must be filled before the private constructor copies the builder's fields.
            initEmptyFieldsWithDefaultValues();
            return new DataTransferConfiguration(this);
        }

        private void initEmptyFieldsWithDefaultValues() {

            if (executor == null) {
                executor = DataTransferExecutors.createExecutor(poolSize, threadPriority, queueType);
            } else {
                customExecutor = true;
            }
            if (downloader == null) {
                downloader = DataTransferExecutors.createDownloader(context);
            }
            if (cache == null) {
                cache = DataTransferExecutors.createStorage(context);
            }

            /** 未配置Handler时，必须在UI线程（Looper.getMainLooper()）中构建，否则抛出异常
             */
            if (handler == null && Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalArgumentException("DataTransferConfiguration build() 必须在UI线程中执行，如果不是，需要在UI线程  new Handler() 配置进来 ");
            }

            // new Handler() binds to the looper of the calling thread, so building on the main
            // thread yields a main-thread handler and all task callbacks then run on the UI
            // thread.
            if (handler == null && Looper.myLooper() == Looper.getMainLooper()) {
                handler = new Handler();
            }

        }
    }
}
