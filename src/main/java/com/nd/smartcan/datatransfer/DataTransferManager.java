/*
 * Single entry point for callers: one process-wide instance that must receive a configuration
 * through init before use, then starts downloads and stops them by task id. downloadFile checks
 * its arguments and the device state, derives a task id from the URI and path, and rejects a
 * duplicate of a running id. Otherwise it builds a request with a per-id lock and submits a task
 * to the engine. The returned id is the handle that stopTask takes.
 */
package com.nd.smartcan.datatransfer;

import android.text.TextUtils;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.download.callback.DownloadCallback;
import com.nd.smartcan.download.key.DefaultKeyGenerator;
import com.nd.smartcan.datatransfer.exception.TransferException;
import com.nd.smartcan.datalayer.util.SdkEnvironment;
import com.nd.smartcan.date.DeviceInfo;
import com.nd.smartcan.logging.log2.Logger;

import java.util.concurrent.locks.ReentrantLock;

public class DataTransferManager {

    private static volatile DataTransferManager instance = null;
    private DataTransferConfiguration configuration;
    private DataTransferEngine engine;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to threads
     * that skip the synchronized block.
     */
    public static DataTransferManager getInstance() {
        if (instance == null) {
            synchronized (DataTransferManager.class) {
                if (instance == null) {
                    instance = new DataTransferManager();
                }
            }
        }
        return instance;
    }

    protected DataTransferManager() {
    }

    /**
     * Synchronized so concurrent first calls create a single engine; later calls keep the first
     * configuration and only log a warning.
     */
    public synchronized void init(DataTransferConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("DataTransferManager configuration can not be initialized with null");
        }
        if (this.configuration == null) {
            Logger.debug("Initialize DataTransferManager with configuration");
            engine = new DataTransferEngine(configuration);
            this.configuration = configuration;
        } else {
            Logger.warn("Try to initialize DataTransferManager which had already been initialized before. " +
                    "To re-init DataTransferManager with new configuration call DataTransferManager.destroy() at first.");
        }
    }

    private void checkInitialized() {
        if (configuration == null) {
            throw new IllegalStateException("DataTransfer must be init with configuration before using");
        }
    }

    /**
     * Throws when external storage is not mounted or no network is available, before any argument
     * is checked.
     */
    private void checkRequirements() {
        if (!SdkEnvironment.isSdcardMounted()) {
            throw new IllegalStateException("DataTransfer find  can not wirte or read sdcard");
        }
        if (!DeviceInfo.isNetworkAvailable(configuration.context)) {
            throw new IllegalStateException("DataTransfer find not net work");
        }
    }

    /**
     * 下载文件
     *
     * @param uri       资源地址
     * @param filePath  本地地址
     * @param listener  回调监听
     * @param options   拦截器,参数
     * @return 任务
     */
    public String downloadFile(String uri, String filePath, DownloadCallback listener, TransferOptions options) {
        checkInitialized();
        checkRequirements();

        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("DataTransferManager downFile param is null");
        }
        // A caller-supplied options object must carry a processor; only null options fall back to
        // the defaults with FileDownloadProcessor.
        if (options != null && options.getProcessor() == null) {
            throw new IllegalArgumentException("DataProcessOptions  IDataProcessor is null");
        }
        if (options == null) {
            options = TransferOptions.defaultOptions();
        }
        String taskId = new DefaultKeyGenerator().generate(uri, filePath, true);
        // The same uri and filePath give the same id, so a second call while the first is still
        // registered fails at once: the listener's onFailure runs synchronously on the calling
        // thread, not through the handler, and the existing id is returned.
        if (engine.containsTask(taskId)) {
            Log2.debug("DataTransfer", "已经有相同的下载任务还没有执行结束，请不要重复执行相同的任务");
            if (listener != null) {
                listener.onFailure(uri, filePath, true, new TransferException("已经有相同的下载任务还没有执行结束，请不要重复执行相同的任务"));
            }
            return taskId;
        }

        // Tasks with the same id share this lock, so their run bodies do not overlap.
        ReentrantLock lock = engine.getLock(taskId);

        // The request passes true as deleteOnError, but the task is built with the two-argument
        // constructor, so the task's own flag stays false; the request's value only reaches the
        // listener callbacks.
        TransferRequest request = new TransferRequest(uri, filePath, listener, options, true, lock, taskId);
        DataTransferTask dataTransferTask = new DataTransferTask(engine, request);

        engine.submitTask(dataTransferTask);

        return dataTransferTask.getTaskId();
    }

    /**
     * 停止下载
     *
     * @param taskId           任务id
     * @param isDeleteTempFile true 取消任务，false 暂停任务
     */
    public boolean stopTask(String taskId, boolean isDeleteTempFile) {
        // An empty id returns false before the initialization check, so this path does not throw
        // even when init was never called.
        if (TextUtils.isEmpty(taskId)) {
            Log2.debug("DataTransfer", "want stop task find taskId is null or empty");
            return false;
        }
        checkInitialized();
        Log2.debug("DataTransfer", "begin ----------- stop task find taskId is " + taskId + " isDeleteTempFile " + isDeleteTempFile);
        return engine.stopTask(taskId, isDeleteTempFile);

    }


}
