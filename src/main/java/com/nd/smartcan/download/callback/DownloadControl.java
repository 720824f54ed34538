package com.nd.smartcan.download.callback;

/**
 * Processors poll these flags before and during a download to stop early.
 */
public interface DownloadControl {
    /**
     * 是否已经暂停
     * @return true表示暂停
     */
    boolean isPaused();

    /**
     * 是否已经取消
     * @return true表示取消
     */
    boolean isCancelled();
}
