package com.nd.smartcan.api.response;

import com.d.a.a.r;
import com.d.a.a.u_2;
import com.d.a.a.w;

@r(a = r.a_2.NON_NULL)
@w(a = {"api", "download", "upload"})
public class DownloadInfo {
    @u_2(a = "download")
    private UrlList download;

    // Null when the response has no download section. ApiConfig.getUrls then returns null.
    @u_2(a = "download")
    public UrlList getDownload() {
        return download;
    }
}
