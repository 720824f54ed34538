/*
 * Listener for a download's lifecycle; each event carries the task key, destination path and file
 * flag, plus progress positions, a failure cause or a result.
 */
package com.nd.smartcan.download.callback;

public interface DownloadCallback {
    /**
     * 下载任务开始
     */
    void onStart(String key, String destPath, boolean isDownFile);

    /**
     * 下载进度报告
     */
    void onProgress(String key, String destPath, boolean isDownFile, long downPos, long totalSize);

    /**
     * 下载失败回调
     */
    void onFailure(String key, String destPath, boolean isDownFile, Exception cause);

    /**
     * 下载成功回调
     */
    void onSuccess(String key, String destPath, boolean isDownFile, Object object);
}
