/*
 * Runnable executed on the engine's pool that performs one transfer: it takes the request's lock,
 * reports start, and lets the options' processor do the work with this task as its progress and
 * status source, then reports success or failure. Listener callbacks are posted to the
 * configuration's handler instead of being called on the worker thread. Cancel and pause only set
 * volatile flags, read back through isCancelled and isPaused. In every outcome the task removes
 * itself from the engine and releases its lock.
 */
package com.nd.smartcan.datatransfer;

import android.os.Handler;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.download.callback.DownloadTask;
import com.nd.smartcan.download.http.FileDownloader;
import com.nd.smartcan.download.processor.DataProcessor;
import com.nd.smartcan.logging.log2.Logger;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class DataTransferTask implements DownloadTask, Runnable {

    /**
     * Volatile because stopTask sets them from another thread while run is in progress.
     */
    private volatile boolean cancelled = false;
    private volatile boolean paused = false;
    private final DataTransferEngine engine;
    final TransferRequest request;
    private final String taskId;
    /**
     * Controls whether the file at the request's path is deleted before success or error is
     * reported; it is separate from the request's own flag.
     */
    private boolean deleteOnError;

    public DataTransferTask(DataTransferEngine engine, TransferRequest request, boolean deleteOnError) {
        this.engine = engine;
        this.request = request;
        this.taskId = request.taskId;
        this.deleteOnError = deleteOnError;
    }

    public DataTransferTask(DataTransferEngine engine, TransferRequest request) {
        this(engine, request, false);
    }

    /**
     * 取消下载
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * 暂停下载
     */
    public void pause() {
        paused = true;
    }

    @Override
    public void run() {

        final ReentrantLock fileLock = request.fileLock;

        Logger.debug("Start DataTransfer File task [%s]", taskId);
        // isLocked only reports the state for the log; the lock call below blocks until the other
        // holder finishes.
        if (fileLock.isLocked()) {
            Logger.debug("File already is DataTransfer. Waiting... [%s]", taskId);
        }

        fileLock.lock();
        try {

            TransferOptions options = request.options;
            DataProcessor processor = options.getProcessor();

            onStart();
            // The processor's current result is passed back into process as its starting value.
            Object downloadResult = processor.getResult();
            downloadResult = processor.process(request.url, request.filePath, this, options.getAttachment(), options.getParams(), downloadResult);
            // passThrough converts the processor's result into what the listener's onSuccess
            // receives.
            notifySuccess(processor.passThrough(downloadResult));
        } catch (Exception e) {
            Log2.info("DataTransferTask", "run:" + e.getMessage());
            handleError(e);
        } finally {
            try {
                // Removal happens right after the callback is posted, so a listener may run after
                // the id is free again, when a new download for the same uri and path can already
                // be accepted.
                engine.removeTask(getTaskId());
            } catch (Exception exception) {
                Log2.info("DataTransferTask", "removeByKey error 不影响使用:" + exception.getMessage());
            }
            // Unlocking in finally releases the lock even when the processor or the removal
            // throws.
            fileLock.unlock();
        }
    }

    private void handleError(final Exception e) {
        notifyError(e);
    }

    /**
     * Called by the processor with bytes transferred and the total; without a listener nothing is
     * posted, otherwise each call posts one onProgress to the handler.
     */
    @Override
    public void reportProgress(final long downloaded, final long total) {

        if (request.listener == null)
        {
            return;
        }

        postToHandler(new Runnable() {
            @Override
            public void run() {
                request.listener.onProgress(request.url, request.filePath, request.deleteOnError, downloaded, total);
            }
        }, engine.configuration.handler);

    }

    /**
     * The options' downloader takes precedence; the configuration's downloader is the fallback.
     */
    @Override
    public FileDownloader getDownloader() {
        FileDownloader downloader = null;
        if (request.options != null) {
            downloader = request.options.getDownloader();
        }
        if (downloader == null) {
            downloader = engine.configuration.downloader;
        }
        return downloader;
    }

    public String getTaskId() {
        return taskId;
    }

    private void onStart() {

        if (request.listener == null)
        {
            return;
        }
        postToHandler(new Runnable() {
            @Override
            public void run() {
                request.listener.onStart(request.url, request.filePath, request.deleteOnError);
            }
        }, engine.configuration.handler);

    }

    private void notifyError(final Exception error) {

        // Deletion happens on the worker thread before the failure callback is posted.
        if (deleteOnError) {
            File file = new File(request.filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        if (request.listener == null)
        {
            return;
        }
        postToHandler(new Runnable() {
            @Override
            public void run() {
                request.listener.onFailure(request.url, request.filePath, request.deleteOnError, error);
            }
        }, engine.configuration.handler);

    }

    private void notifySuccess(final Object result) {

        if (deleteOnError) {
            File file = new File(request.filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        if (request.listener == null)
        {
            return;
        }
        postToHandler(new Runnable() {
            @Override
            public void run() {
                request.listener.onSuccess(request.url, request.filePath, request.deleteOnError, result);
            }
        }, engine.configuration.handler);

    }

    /**
     * The handler must be non-null. build always sets one.
     */
    static void postToHandler(Runnable r, Handler handler) {
        // Handler.post queues the runnable for the handler's looper thread, so the callback runs
        // after this method returns.
        handler.post(r);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }


}
