/*
 * Holds the base addresses each module uses to reach its servers. They are chosen once by the
 * constant ENV in a static block that fills the mutable static URL fields for one deployment.
 * getEnvName and buildHybridUrl switch on the same constant separately, so each of the three
 * switches has to know about every environment number. splitUrl reads the filled fields to sort
 * request URLs by module. The header helpers give the names and values that HttpImageFetcher puts
 * on every image request, and StoragePaths builds local directory paths under the app's external
 * files directory.
 */
package com.jalvidor.base.common;

import android.util.Pair;

import com.jalvidor.lib.util.FileUtil;

import java.io.File;

/**
 * 常用公共的Url地址
 * <p>
 * Details:
 * 默认为正式环境
 **/
public class ServerUrls {

    // 	0 线上，1 预上线，2 测试，3 开发
    private static final int ENV = 0;

    /**
     * 各模块接口地址
     */
    public static String accountUrl;
    /**
     * Its host and port decide, in HttpImageFetcher.openConnection, which image requests get the
     * ticket and tenantId headers; in every branch below, accountUrl, colleagueUrl and userSyncUrl
     * share that authority.
     */
    public static String trainingUrl;
    public static String colleagueUrl;
    /**
     * splitUrl matches request URLs against the four module bases above, so each must end with the
     * path segment and slash that callers' URLs start with.
     */
    public static String userSyncUrl;

    /**
     * webview url
     */
    public static String webUrl;

    /**
     * scormUrl的地址.根据不同环境不同配置
     */
    public static String scormUrl;

    /**
     * Referer
     */
    public static String eUrl;

    /**
     * 数据上报
     */
    public static String dataPointUrl;

    /**
     * 大数据配置文件
     */
    public static String bigDataUrl = "https://cdn.example/";

    /**
     * 推送: 长连接服务地址和端口, 推送接口(设备 token 绑定)
     */
    public static String xPushIp = "xpush.platform.example";
    /**
     * The static block never assigns the push host, port and pushUrl, or bigDataUrl, so these keep
     * the values written here whatever ENV is.
     */
    public static int xPushPort = 8000;
    public static String pushUrl = "https://push.platform.example/";

    /**
     * 本地 html 资源路径
     */
    public static final String htmlUrl = FileUtil.URL_ASSET + "html/";


    static {
        // ENV is a compile-time constant, so only one branch runs, when the class is first used.
        // Every branch assigns all eight fields, so none is left null for splitUrl or getEUrl. No
        // branch is labelled 0; 0, like any number not listed, reaches default.
        switch (ENV) {
            case 3:
                accountUrl = "http://dev-api.devserver.example:1180/account/";
                trainingUrl = "http://dev-api.devserver.example:1180/training/";
                colleagueUrl = "http://dev-api.devserver.example:1180/colleaguecircle/";
                userSyncUrl = "http://dev-api.devserver.example:1180/user-sync/";
                webUrl = "http://web.platform.example/dev/#/";
                scormUrl = "http://dev-scorm.intranet.example/dev/wrapper/scorms/scrom_wrapper.html";
                eUrl = "http" + "://" + "e.platform.example";
                // dataPointUrl is the same address in every branch, so changing it means editing
                // each case.
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 1:
                accountUrl = "https://pre1-api.platform.example/account/";
                trainingUrl = "https://pre1-api.platform.example/training/";
                colleagueUrl = "https://pre1-api.platform.example/colleaguecircle/";
                userSyncUrl = "https://pre1-api.platform.example/user-sync/";
                webUrl = "https://web.platform.example/pre1/#/";
                scormUrl = "https://pre1-scorm.platform.example/pre/wrapper/scorms/scrom_wrapper.html";
                eUrl = "http" + "://" + "pre1-" + "e.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 2:
                accountUrl = "http://local-api.intranet.example/account/";
                trainingUrl = "http://local-api.intranet.example/training/";
                colleagueUrl = "http://local-api.intranet.example/colleaguecircle/";
                userSyncUrl = "http://local-api.intranet.example/user-sync/";
                webUrl = "http://web.platform.example/local/#/";
                scormUrl = "http://local-scorm.intranet.example/local/wrapper/scorms/scrom_wrapper.html";
                eUrl = "http" + "://" + "local-" + "e.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 4:
                accountUrl = "https://pre-sgapi.platform.example/account/";
                trainingUrl = "https://pre-sgapi.platform.example/training/";
                colleagueUrl = "https://pre-sgapi.platform.example/colleaguecircle/";
                userSyncUrl = "https://pre-sgapi.platform.example/user-sync/";
                webUrl = "https://sg.platform.example/pre/#/";
                scormUrl = "https://pre-sgscorm.platform.example/pre/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://pre-sge.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 5:
                accountUrl = "https://sgapi.platform.example/account/";
                trainingUrl = "https://sgapi.platform.example/training/";
                colleagueUrl = "https://sgapi.platform.example/colleaguecircle/";
                userSyncUrl = "https://sgapi.platform.example/user-sync/";
                webUrl = "https://sg.platform.example/#/";
                scormUrl = "https://sgcdnscorm.platform.example/prod/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://sge.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 7:
                accountUrl = "https://api.tenant-two.example/account/";
                trainingUrl = "https://api.tenant-two.example/training/";
                colleagueUrl = "https://api.tenant-two.example/colleaguecircle/";
                userSyncUrl = "https://api.tenant-two.example/user-sync/";
                webUrl = "https://pxyd.tenant-two.example/#/";
                scormUrl = "https://cdnscorm.tenant-two.example/pc-two/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://e.tenant-two.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 6:
                accountUrl = "https://api.tenant-one.example/account/";
                trainingUrl = "https://api.tenant-one.example/training/";
                colleagueUrl = "https://api.tenant-one.example/colleaguecircle/";
                userSyncUrl = "https://api.tenant-one.example/user-sync/";
                webUrl = "https://pxyd.tenant-one.example/#/";
                scormUrl = "https://cdnscorm.tenant-one.example/pc-one/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://e.tenant-one.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 8:
                // Here the authority includes port 18555, so the fetcher's authority comparison
                // matches only image URLs that carry that exact port.
                accountUrl = "http://local-e.labserver.example:18555/account/";
                trainingUrl = "http://local-e.labserver.example:18555/training/";
                colleagueUrl = "http://local-e.labserver.example:18555/colleaguecircle/";
                userSyncUrl = "http://local-e.labserver.example:18555/user-sync/";
                webUrl = "http://local-mob.labserver.example:18080/#/";
                scormUrl = "http://local-scorm.intranet.example/local/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://e.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 9:
                accountUrl = "https://api.tenant-three.example/account/";
                trainingUrl = "https://api.tenant-three.example/training/";
                colleagueUrl = "https://api.tenant-three.example/colleaguecircle/";
                userSyncUrl = "https://api.tenant-three.example/user-sync/";
                webUrl = "https://web.tenant-three.example/#/";
                scormUrl = "https://cdnscorm.platform.example/prod/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://e.tenant-three.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            case 10:
                accountUrl = "https://api.tenant-four.example/account/";
                trainingUrl = "https://api.tenant-four.example/training/";
                colleagueUrl = "https://api.tenant-four.example/colleaguecircle/";
                userSyncUrl = "https://api.tenant-four.example/user-sync/";
                webUrl = "https://web.tenant-four.example/#/";
                scormUrl = "https://cdnscorm.platform.example/prod/wrapper/scorms/scrom_wrapper.html";
                eUrl = "https://e.tenant-four.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
            // 默认为正式环境
            default:
                // With ENV at 0 this is the branch that runs.
                accountUrl = "https://api.platform.example/account/";
                trainingUrl = "https://api.platform.example/training/";
                colleagueUrl = "https://api.platform.example/colleaguecircle/";
                userSyncUrl = "https://api.platform.example/user-sync/";
                webUrl = "https://web.platform.example/#/";
                scormUrl = "https://cdnscorm.platform.example/prod/wrapper/scorms/scrom_wrapper.html";
                eUrl = "http" + "://" + "e.platform.example";
                dataPointUrl = "http://datapoint.platform.example/api/";
                break;
        }
    }

    /**
     * Sent as the Referer header value on every image request; it returns whatever the static
     * block stored for the active ENV.
     */
    public static String getEUrl() {
        return eUrl;
    }


    /**
     * Header names are returned as literals so callers building requests use the same spelling.
     */
    public static String getRefererKey() {
        return "Referer";
    }

    public static String getUserAgentKey() {
        return "User-Agent";
    }

    /**
     * User-Agent 请求头的值
     */
    public static String getClientAgent() {
        // Sent as the User-Agent header value by HttpImageFetcher.
        return "Common_Elearning";
    }


    public static String getEnvName() {
        String env;

        // Only 0, 1, 2, 4, 5, 8, 9 and 10 have their own label; any other value, 3, 6 and 7
        // included, yields "dev".
        switch (ENV) {
            case 0:
                env = "official";
                break;
            case 1:
                env = "pre";
                break;
            case 2:
                env = "qa";
                break;
            case 4:
                env = "sgpre";
                break;
            case 5:
                env = "sgofficial";
                break;
            case 8:
                env = "cdlocal";
                break;
            case 9:
                env = "rl";
                break;
            case 10:
                env = "tenantfour";
                break;
            default:
                env = "dev";
                break;
        }

        return env;
    }

    /**
     * 按接口地址拆分一个url
     *
     * @param url 需要拆分的url
     * @return 返回一个pair。第一个字段是模块名；第二个字段是去掉接口地址（或协议头）后剩余的部分。
     */
    public static Pair<String, String> splitUrl(String url) {

        // A null url gives null rather than a pair, so callers must check the result before
        // reading its fields.
        if (url == null) {
            return null;
        }

        String prefix;
        if (url.startsWith(accountUrl)) {
            prefix = "account";
            url = url.substring(accountUrl.length());
        } else if (url.startsWith(colleagueUrl)) {
            // Callers comparing the first element must use this label exactly as spelled here.
            prefix = "colleage";
            url = url.substring(colleagueUrl.length());
        } else if (url.startsWith(trainingUrl)) {
            prefix = "train";
            url = url.substring(trainingUrl.length());
        } else if (url.startsWith(userSyncUrl)) {
            prefix = "userSync";
            url = url.substring(userSyncUrl.length());
        } else {
            prefix = "other";
            int start = url.indexOf("://");
            if (start >= 0) {
                url = url.substring(start + "://".length());
            }
        }
        return new Pair<>(prefix, url);
    }


    public static String buildHybridUrl(String urlSuffix) {
        // Every switch path reassigns both values, so these starting values never reach the
        // result.
        String scheme = "https://";
        String hybridHost = "hybrid.platform.example";
        // Testing environments 2 and the default use plain http; all others use https.
        switch (ENV) {
            case 0:
                scheme = "https://";
                hybridHost = "hybrid.platform.example";
                break;
            case 1:
                scheme = "https://";
                hybridHost = "pre1-hybrid.platform.example";
                break;
            case 2:
                scheme = "http://";
                hybridHost = "local-hybrid.intranet.example";
                break;
            case 4:
                scheme = "https://";
                hybridHost = "pre-sghybrid.platform.example";
                break;
            case 5:
                scheme = "https://";
                hybridHost = "sghybrid.platform.example";
                break;
            case 7:
                scheme = "https://";
                hybridHost = "hybrid.tenant-two.example";
                break;
            case 6:
                scheme = "https://";
                hybridHost = "hybrid.tenant-one.example";
                break;
            case 8:
                scheme = "https://";
                hybridHost = "hybrid.labserver.example:18555";
                break;
            case 9:
                scheme = "https://";
                hybridHost = "hybrid.tenant-three.example";
                break;
            case 10:
                scheme = "https://";
                hybridHost = "hybrid.tenant-four.example";
                break;
            // Numbers without their own case, 3 included, get the plain-http dev host.
            default:
                scheme = "http://";
                hybridHost = "dev-hybrid.intranet.example";
                break;
        }
        return scheme + hybridHost + "/" + urlSuffix;
    }


    /**
     * These values come from a method call, not compile-time constants, so the nested class
     * computes them only when one of its fields is first read, not when ServerUrls loads.
     */
    public static class StoragePaths {
        public static final String baseDir = FileUtil.getExternalFilesDir() + File.separatorChar;
        public static final String logDir = baseDir + "log/";
        public static final String crashDir = logDir + "crash/";
        /**
         * Each path ends with a slash, so callers append a file name directly. Example: crashDir
         * is baseDir + "log/crash/" and dataDir is baseDir + "data/".
         */
        public static final String dataDir = baseDir + "data/";
        public static final String uiMonitorDir = logDir + "uiMonitor/";

    }
}
