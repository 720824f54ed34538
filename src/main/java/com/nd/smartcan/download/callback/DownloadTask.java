/*
 * Download handle combining pause and cancel checks with progress reporting and its
 * FileDownloader.
 */
package com.nd.smartcan.download.callback;

import com.nd.smartcan.download.http.FileDownloader;

public interface DownloadTask extends DownloadControl{
    void reportProgress(long pos, long total);

    FileDownloader getDownloader();
}
