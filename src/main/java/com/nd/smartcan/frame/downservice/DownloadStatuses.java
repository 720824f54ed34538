package com.nd.smartcan.frame.downservice;

/**
 * 下载状态定义
 */
public final class DownloadStatuses {

    /**
     * 枚举类 定义下载进度
     *
     */
    public enum DownloadState {
        /**
         * Sent as the "broadcast_download_status" extra. The enum travels as a Serializable.
         */
        BEGIN, // 开始下载
        DOWNLOADING, // 下载中
        FINISH, // 下载完成
        FAIL, // 下载失败
        AUTO_PAUSE, // 自动暂停
        MANUAL_PAUSE, // 强制暂停下载
        BEGIN_FAIL, // 开始下载失败
        STOP, // 停止任务

    }
}
