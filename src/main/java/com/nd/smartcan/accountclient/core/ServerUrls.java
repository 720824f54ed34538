/*
 * Picks the base URL of three services, API, common and the security center, from an Environment
 * code. Each service has a no-argument form and a form that takes an Environment. Codes 0 to 6
 * select fixed hosts, and null or any other code falls back to the code-0 host.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.accountclient.Environment;

import java.io.Serializable;

/**
 * UC配置服务器地址
 */
public final class ServerUrls implements Serializable {

    /**
     * 获取默认环境下的API地址
     *
     * @return
     */
    public static String getApiBaseUrl() {
        // The no-argument versions always use Environment.Product.
        return getApiBaseUrl(Environment.Product);
    }

    public static String getApiBaseUrl(Environment evn) {
        // Checked before the switch, because evn.getCode() would throw on null.
        if (evn == null) {
            return "https://uc-api.example/";
        }
        // Example: code 7 or a negative code matches no case and falls through to the default
        // below, which is the same URL as case 0. API URLs use https for codes 0, 4, 5 and 6 and
        // plain http for 1, 2 and 3.
        switch (evn.getCode()) {
            case 0:
                return "https://uc-api.example/";
            case 1:
                return "http://uc-center.dev.example/";
            case 2:
                return "http://uc-center.debug.example/";
            case 3:
                return "http://uc-center.qa.example/";
            case 4:
                return "https://uc-api.beta.example/";
            case 5:
                return "https://uc-api.aws.example/";
            case 6:
                return "https://uc-api.uat.example/";
        }
        // 返回默认域名
        return "https://uc-api.example/";
    }

    /**
     * 获取默认环境下的common服务器地址
     *
     * @return
     */
    public static String getCommonBaseUrl() {
        return getCommonBaseUrl(Environment.Product);
    }

    /**
     * Same code-to-host mapping as the API form, but every URL here uses plain http.
     */
    public static String getCommonBaseUrl(Environment evn) {
        if (evn == null) {
            return "http://cs-common.example/";
        }
        switch (evn.getCode()) {
            case 0:
                return "http://cs-common.example/";
            case 1:
                return "http://cs-common.dev.example/";
            case 2:
                return "http://cs-common.debug.example/";
            case 3:
                return "http://cs-common.qa.example/";
            case 4:
                return "http://cs-common.beta.example/";
            case 5:
                return "http://cs-common.aws.example/";
            case 6:
                return "http://cs-common.uat.example/";
        }
        // 返回默认地址
        return "http://cs-common.example/";
    }

    /**
     * 获取云安全中心地址
     *
     * @return
     */
    public static String getCsBaseUrl() {
        return getCsBaseUrl(Environment.Product);
    }

    /**
     * Same mapping again for the security center; all URLs use http, and the default equals case
     * 0.
     */
    public static String getCsBaseUrl(Environment evn) {
        if (evn == null) {
            return "http://cs.example/";
        }
        switch (evn.getCode()) {
            case 0:
                return "http://cs.example/";
            case 1:
                return "http://cs.dev.example/";
            case 2:
                return "http://cs.debug.example/";
            case 3:
                return "http://cs.qa.example/";
            case 4:
                return "http://cs.beta.example/";
            case 5:
                return "http://cs.aws.example/";
            case 6:
                return "http://cs.uat.example/";
        }
        // 返回默认地址
        return "http://cs.example/";
    }
}
