package com.nd.android.core.network.common;

/**
 * URL 重写规则
 */
public interface UrlRewriter {

    /**
     * @return 重写后的 url; null 表示该 url 被拦截
     */
    String rewrite(String url);
}
