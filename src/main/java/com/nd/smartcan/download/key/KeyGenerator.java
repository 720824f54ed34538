package com.nd.smartcan.download.key;

/**
 * 生成一个下载任务的key
 */
public interface KeyGenerator{

    /**
     * 生成一个下载任务key
     *
     * @param url 下载地址
     * @param destPath 下载文件路径
     * @param isDownFile 是否下载文件
     * @return key
     */
    String generate(String url,String destPath,boolean isDownFile);
}
