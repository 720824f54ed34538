package com.nd.smartcan.download;

import com.nd.smartcan.api.request.UploadService;
import com.nd.smartcan.api.request.UuidProvider;

import java.io.File;
import java.util.UUID;

public class FileDownloader {
    /**
     * 下载文件
     * @param serviceName           服务名称
     * @param dentryId              下载文件在服务器上的ID
     * @param localPath             本地存放路径
     * @param group                 分组
     * @param size                  大于0时附加到下载请求
     * @param uploadService         关联UploadService
     * @param uuidProvider          关联UuidProvider
     * @return  file，下载失败时为null
     */
    public static File downloadFile(final String serviceName,
                                           final UUID dentryId,
                                           final String localPath,
                                           final String group,
                                           final int size,
                                           final UploadService uploadService,
                                           final UuidProvider uuidProvider) throws Exception{
        // Static entry point to the shared DownloadManager. Which of uploadService and
        // uuidProvider is non-null picks token, session or plain download. Throws if serviceName
        // is empty, dentryId is null or localPath is empty.
        return DownloadManager.getInstance().downloadDirect(serviceName, dentryId, localPath, group, size, uploadService, uuidProvider);
    }
}
