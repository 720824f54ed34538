/*
 * Turns URL rewriting for network requests on or off globally: enabling installs the
 * NetworkConverter singleton as the rewriter, and disabling sets it to null.
 */
package com.nd.smartcan.net.core;

import com.nd.android.network.UrlRewriterHolder;
import com.nd.android.network.rewrite.NetworkConverter;
import com.nd.smartcan.log.Log2;

/**
 * Description: Config ClientResource
 */
public final class ClientResourceOption {

    public static void setNetworkConverterEnabled(boolean isEnable) {
        UrlRewriterHolder.setRewriter(isEnable ? NetworkConverter.getInstance() : null);
        Log2.error("ClientResourceOption", "enableNetworkConverter " + isEnable);
    }
}
