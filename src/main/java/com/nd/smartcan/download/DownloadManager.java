/*
 * Validates a direct-download request and builds its URL template and token parameters. It then
 * downloads to a local path through UrlFileDownloader, using one of three request strategies
 * chosen from which collaborators the caller passes. A single lazily created instance is shared by
 * the static entry point. The result is the downloaded file if it exists afterwards, otherwise
 * null; bad arguments raise a plain Exception before any network work.
 */
package com.nd.smartcan.download;

import android.text.TextUtils;

import com.nd.smartcan.api.request.UploadService;
import com.nd.smartcan.api.request.UuidProvider;
import com.nd.smartcan.download.http.FailoverUrlDownloader;
import com.nd.smartcan.download.http.SessionFailoverRequest;
import com.nd.smartcan.download.http.TokenFailoverRequest;
import com.nd.smartcan.download.http.UrlFileDownloader;
import com.nd.smartcan.content.transfer.listener.DownloadDispatcher;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DownloadManager {

    private static final String TAG = "b";
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile DownloadManager instance = null;

    /**
     * Shared, synchronized map of download dispatchers keyed by string, open to any caller.
     */
    public static final Map<String, DownloadDispatcher> tasks =
            Collections.synchronizedMap(new HashMap<String, DownloadDispatcher>());

    /**
     * Checks once without locking and again under the lock, so only the first concurrent callers
     * contend and exactly one instance is created.
     */
    protected static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadCache.class){
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }


    /**
     * 下载直接返回文件类型
     * @param serviceName           服务名称
     * @param dentryId              下载文件在服务器上的唯一的ID
     * @param localPath             本地存放路径
     * @param group                 分组
     * @param size                  大于0时附加到下载请求
     * @param uploadService         关联UploadService
     * @param uuidProvider          关联UuidProvider
     * @return  file，下载失败时为null
     */
    protected File downloadDirect(final String serviceName,
                               final UUID dentryId,
                               final String localPath,
                               final String group,
                               final int size,
                               final UploadService uploadService,
                               final UuidProvider uuidProvider) throws Exception{
        if (TextUtils.isEmpty(serviceName)) {
            throw new Exception("serviceName must not be null");
        }
        if (dentryId == null || TextUtils.isEmpty(dentryId.toString())) {
            throw new Exception("dentryId must not be null");
        }
        if (TextUtils.isEmpty(localPath)) {
            throw new Exception("localPath must not be null");
        }
        // The ${ContentDownBaseUrl} placeholder is left in the template handed to
        // UrlFileDownloader; for service s and dentryId d the query reads
        // dentryId=d&serviceName=s.
        String urlFormatter = "${ContentDownBaseUrl}download/actions/direct?dentryId=" + dentryId.toString() + "&serviceName=" + serviceName;
        String tokenParams = "serviceName=" + serviceName;
        // Size counts only when positive, and it goes into both the URL and the token parameters.
        // Size 200 appends &size=200 to each; zero or a negative size adds nothing.
        if (size > 0) {
            urlFormatter = urlFormatter + "&size=" + size;
            tokenParams = tokenParams + "&size=" + size;
        }
        File targetFile = null;
        // An UploadService alone selects token requests. Any UuidProvider selects session
        // requests, even if an UploadService is also given. When neither is passed, the plain
        // failover downloader is used.
        if (uploadService != null && uuidProvider == null) {
            // 需要Token
            UrlFileDownloader downloader = new UrlFileDownloader(serviceName, urlFormatter, group);
            File file = downloader.downloadToFile(localPath,new TokenFailoverRequest(uploadService,null,dentryId.toString(),tokenParams),null,null);
            // A file that does not exist leaves the result null instead of throwing.
            if(file.exists()){
                targetFile = file;
            }
        }else if(uuidProvider != null){
            // 使用UuidProvider
            UrlFileDownloader downloader = new UrlFileDownloader(serviceName, urlFormatter, group);
            File file = downloader.downloadToFile(localPath,new SessionFailoverRequest(uuidProvider),null,null);
            if(file.exists()){
                targetFile = file;
            }
        }else{
            // 默认下载
            UrlFileDownloader downloader = new UrlFileDownloader(serviceName, urlFormatter, group);
            File file = downloader.downloadToFile(localPath,new FailoverUrlDownloader(),null,null);
            if(file.exists()){
                targetFile = file;
            }
        }
        // Null here means the downloader returned a file that does not exist at that path.
        return targetFile;
    }
}
