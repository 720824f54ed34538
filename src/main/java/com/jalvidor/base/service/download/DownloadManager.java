package com.jalvidor.base.service.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 下载: 是否自动下载, 进行中的下载任务
 */
public class DownloadManager {

    private static final DownloadManager instance = new DownloadManager();

    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();
    private volatile boolean autoDownload;

    public static DownloadManager getInstance() {
        return instance;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void cancelAll() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
