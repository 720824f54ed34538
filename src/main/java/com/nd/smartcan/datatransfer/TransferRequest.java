/*
 * Holds everything one download task needs, fixed at construction: source URL, local path,
 * listener, options, the deleteOnError flag handed to callbacks, the per-id lock, and the id under
 * which the engine tracks the task.
 */
package com.nd.smartcan.datatransfer;

import com.nd.smartcan.download.callback.DownloadCallback;

import java.util.concurrent.locks.ReentrantLock;

public class TransferRequest {

    final DownloadCallback  listener;
    final String            url;
    final String            filePath;
    final TransferOptions   options;
    final boolean           deleteOnError;
    final ReentrantLock     fileLock;
    final String            taskId;

    public TransferRequest(String url, String filePath, DownloadCallback listener,
                           TransferOptions options, boolean deleteOnError, ReentrantLock downloadLock, String taskId) {
        this.listener = listener;
        this.url = url;
        this.filePath = filePath;
        this.options = options;
        this.deleteOnError = deleteOnError;
        this.fileLock = downloadLock;
        this.taskId = taskId;
    }

}
