/*
 * Offers one shared instance through getInstance. setAutoDownload and cancelAll have empty bodies,
 * so calling them has no effect.
 */
package com.jalvidor.base.service.download;

/**
 * 下载
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    public void setAutoDownload(boolean autoDownload) {
    }

    /**
     * 取消进行中的下载; 这一版没有下载任务
     */
    public void cancelAll() {
    }
}
