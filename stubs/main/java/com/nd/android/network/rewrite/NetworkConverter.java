package com.nd.android.network.rewrite;

import com.nd.android.core.network.common.UrlRewriter;

/**
 * Stand-in for the vendor's network converter (HTTP-DNS style URL rewriting service), which no
 * registry serves. It rewrites nothing: every url is returned unchanged.
 */
public final class NetworkConverter implements UrlRewriter {

    private static final NetworkConverter INSTANCE = new NetworkConverter();

    public static UrlRewriter getInstance() {
        return INSTANCE;
    }

    @Override
    public String rewrite(String url) {
        return url;
    }
}
