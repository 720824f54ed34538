/*
 * Keeps one process-wide download address configuration, which getUrls reads to pick the private
 * or public failover URL list. The holder is a plain static field, so the last setDownloadInfo
 * call wins.
 */
package com.nd.smartcan.api;

import com.nd.smartcan.api.response.DownloadInfo;

import java.util.List;

public final class ApiConfig {

    private static final String TAG = "a";
    private static DownloadInfo holder = null;
    private static String lastHost = "";
    private static String lastPath = "";

    private ApiConfig() {
        
    }

    /**
     * 设置下载地址配置（{"api","download","upload"}），getUrls 从中取故障转移的地址列表
     * @param info 下载地址配置
     */
    public static void setDownloadInfo(DownloadInfo info) {
        holder = info;
    }

    /**
     * 查找下载地址列表
     * @param bPrivate true 私有网络，false 公共网络
     * @return 下载地址列表
     */
    public static List<String> getUrls(boolean bPrivate) {
        // Returns null, not an empty list, when nothing was set or the configuration has no
        // download section.
        if (holder == null || holder.getDownload() == null) {
            return null;
        }

        return bPrivate
            ? holder.getDownload().getPrivateUrls() : holder.getDownload().getPublicUrls();
    }
}
