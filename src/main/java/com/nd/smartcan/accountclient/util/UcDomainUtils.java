/*
 * Supplies a fixed default user-center domain when none is given, and tests whether a domain
 * equals that default.
 */
package com.nd.smartcan.accountclient.util;

import android.text.TextUtils;

/**
 * 用户中心域名工具
 */
public class UcDomainUtils {
    /**
     * 当域名为空时返回SDP默认域名
     * @param domain 域名
     * @return 域名或默认域名
     */
    public static String orDefaultDomain(String domain) {
         if (TextUtils.isEmpty(domain)) {
             domain = "uc.sdp.nd";
         }
        return domain;
    }
    public static boolean isDefaultDomain(String domain) {
        // TextUtils.equals handles null, so a null domain returns false.
        return TextUtils.equals(domain, "uc.sdp.nd");
    }
}
