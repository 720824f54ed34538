package com.nd.smartcan.api.response;

import com.d.a.a.r;
import com.d.a.a.u_2;
import com.d.a.a.w;

import java.util.List;

@r(a = r.a_2.NON_NULL)
@w(a = {"public", "private"})
public class UrlList {
    @u_2(a = "public")
    private List<String> publicUrls;
    @u_2(a = "private")
    private List<String> privateUrls;

    // Either list may be null. ApiConfig.getUrls returns the chosen one without checking it.
    @u_2(a = "public")
    public List<String> getPublicUrls() {
        return publicUrls;
    }

    @u_2(a = "private")
    public List<String> getPrivateUrls() {
        return privateUrls;
    }
}
