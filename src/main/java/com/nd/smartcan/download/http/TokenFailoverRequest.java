/*
 * Downloads a file using a token from an UploadService, appending token, policy and URL-encoded
 * expiry as query parameters. A leading ${ContentDownBaseUrl} placeholder is swapped for the
 * global base URL, and the URL goes through resolveRedirect. If the resolved host is in
 * ApiConfig.getUrls, each host is tried in list order until getStream succeeds; otherwise one
 * direct attempt is made. Failures and the overall outcome go to ReportLogger with the token
 * fields. The token is masked in logged URLs, and the last failure is rethrown if no attempt
 * succeeds.
 */
package com.nd.smartcan.download.http;

import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api.ApiConfig;
import com.nd.smartcan.api.request.TokenInfo;
import com.nd.smartcan.api.request.UploadService;
import com.nd.smartcan.api.util.UrlUtil;
import com.nd.smartcan.content.transfer.report.ReportLogger;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.frame.dao.GlobalParams;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TokenFailoverRequest extends HttpFileLoader {
    private static final String TAG = "e";

    /**
     * When null, no token is requested, and path, dentryId and extra are not used.
     */
    UploadService tokenProvider;

    /**
     * Only one of path or dentryId is needed; path takes priority when both are set.
     */
    String path = null;
    String dentryId = null;
    /**
     * Passed unchanged to requestToken.
     */
    String extra = "";

    public TokenFailoverRequest(UploadService tokenProvider, String path, String dentryId, String extra) {
        this.tokenProvider = tokenProvider;
        this.path = path;
        this.dentryId = dentryId;
        this.extra = extra;
    }

    // hides the download token when a url is written to the log
    private static String maskToken(String url, TokenInfo tokenInfo) {
        // An empty token is skipped because replacing an empty string would insert the mask
        // between every character.
        if (url == null || tokenInfo == null || TextUtils.isEmpty(tokenInfo.token)) {
            return url;
        }
        return url.replace(tokenInfo.token, "***");
    }

    @Override
    public DownloadResponse download(String remoteUrl, Object tag, Map<String, Object> param) throws Exception {
        // Without a token provider the empty TokenInfo stays, and reports go without token fields.
        TokenInfo tokenInfo = new TokenInfo();
        if (tokenProvider != null) {
            // At least one identifier must be set, or the token request could not choose an
            // action.
            if (dentryId == null && path == null) {
                throw new Exception("dentryId、path must not be null");
            }
            UploadService.Action action = null;
            if(dentryId != null) {
                action = UploadService.Action.DOWNLOAD_ID;
            }

            // This check runs after the dentryId check, so DOWNLOAD_PATH overrides DOWNLOAD_ID
            // when both fields are set.
            if (path != null) {
                action = UploadService.Action.DOWNLOAD_PATH;
            }

            // Each returned field is checked, and a plain Exception is thrown before any network
            // download starts.
            tokenInfo = tokenProvider.requestToken(action, path, dentryId, extra);
            if (tokenInfo == null) {
                throw new Exception("tokenInfo must not be null");
            }
            if (tokenInfo.token == null || tokenInfo.token.equals("")) {
                throw new Exception("token must not be null");
            }
            if (tokenInfo.policy == null || tokenInfo.policy.equals("")) {
                throw new Exception("policy must not be null");
            }
            if (tokenInfo.expireAt == null || tokenInfo.expireAt.equals("")) {
                throw new Exception("expire_at must not be null");
            }
            // Only expireAt is URL-encoded; token and policy are appended as returned.
            remoteUrl += "&token=" + tokenInfo.token + "&policy=" + tokenInfo.policy + "&expireAt=" + UrlUtil.encodeUrl(tokenInfo.expireAt);
        }
        Log2.info(TAG, "remoteUrl:" + maskToken(remoteUrl, tokenInfo));
        DownloadResponse downloadResponse = null;
        // Thrown as-is if remoteUrl is empty, so a caller never receives a null response.
        IOException lastException = new IOException(TAG + " Exception");
        if (!TextUtils.isEmpty(remoteUrl)) {
            Object downBaseUrl = GlobalParams.getParam("ContentDownBaseUrl");
            Log2.info(TAG, "downBaseUrl:" + downBaseUrl);
            String realUrl = remoteUrl;
            // Substitution happens only for a leading placeholder and a non-empty global value;
            // otherwise realUrl equals remoteUrl.
            if (remoteUrl.startsWith("${ContentDownBaseUrl}") && downBaseUrl != null && !TextUtils.isEmpty(downBaseUrl.toString())) {
                realUrl = remoteUrl.replace("${ContentDownBaseUrl}", downBaseUrl.toString());
            }
            Log2.info(TAG, "realUrl:" + maskToken(realUrl, tokenInfo));
            String locationUrl = resolveRedirect(realUrl, tag, param);
            Log2.info(TAG, "locationUrl:" + maskToken(locationUrl, tokenInfo));
            ArrayList<String> failoverList = new ArrayList<String>();
            String host = new URL(locationUrl).getHost();
            // The flag passed here is true when a token parameter is present, whatever letter case
            // it uses.
            List<String> hostList = ApiConfig.getUrls(remoteUrl.toLowerCase().contains("&token="));
            // Failover runs only when the resolved host is one of the configured hosts; any other
            // host gets a single attempt.
            if (hostList != null && !hostList.isEmpty() && hostList.contains(host)) {
                for (String hostName : hostList) {
                    Log2.info(TAG, "Failover host:" + hostName);
                    failoverList.add(hostName);
                    String requestUrl = locationUrl;
                    try {
                        requestUrl = locationUrl.replace(host, hostName);
                        Log2.info(TAG, "Failover requestUrl:" + maskToken(requestUrl, tokenInfo));
                        downloadResponse = getStream(requestUrl, tag, param);
                        // The first successful host ends the loop, and later hosts are not
                        // contacted.
                        break;
                    } catch (HttpStatusException e) {
                        lastException = e;
                        Log2.info(TAG, "Failover SelfIOException:" + Log.getStackTraceString(lastException));
                        // A non-404 status also adds realUrl's host to failoverList and reports
                        // with a count of 0 before trying the next host.
                        if (e.getStatusCode() != 404) {
                            requestUrl = realUrl;
                            failoverList.add(new URL(requestUrl).getHost());
                            ReportLogger.reportWithToken(requestUrl, tag, param, null, 0, null, "failure", Log.getStackTraceString(lastException), tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                        } else {
                            // a 404 is not retried on the other hosts
                            break;
                        }
                    } catch (IOException e) {
                        lastException = e;
                        Log2.info(TAG, "Failover IOException:" + Log.getStackTraceString(lastException));
                        // The count is the size of failoverList so far, counting the current host;
                        // on the third host with no status errors it is 3.
                        ReportLogger.reportWithToken(requestUrl, tag, param, null, failoverList.size(), null, "failure", Log.getStackTraceString(lastException), tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                    }
                }

                // Reporting errors are swallowed so they cannot mask the download result or the
                // exception thrown below.
                if (failoverList.size() > 0) {
                    try {
                        if (downloadResponse != null) {
                            ReportLogger.reportWithToken(realUrl, tag, param, null, failoverList.size(), failoverList, "success", "", tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                        } else {
                            ReportLogger.reportWithToken(realUrl, tag, param, null, failoverList.size(), failoverList, "failure", "", tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Single attempt against the redirected URL with no host substitution.
                String requestUrl = locationUrl;
                try {
                    downloadResponse = getStream(requestUrl, tag, param);
                } catch (HttpStatusException e) {
                    lastException = e;
                    Log2.info(TAG, "SelfIOException:" + Log.getStackTraceString(lastException));
                    // A status error reports realUrl, while an I/O error below reports
                    // locationUrl; both use an attempt count of 1.
                    ReportLogger.reportWithToken(realUrl, tag, param, null, 1, null, "failure", Log.getStackTraceString(lastException), tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                } catch (IOException e) {
                    lastException = e;
                    Log2.info(TAG, "IOException:" + Log.getStackTraceString(lastException));
                    ReportLogger.reportWithToken(locationUrl, tag, param, null, 1, null, "failure", Log.getStackTraceString(lastException), tokenInfo.token, tokenInfo.policy, tokenInfo.expireAt);
                }
            }
        }

        // Holds the most recent failure from either branch, or the default exception if nothing
        // was attempted.
        if (downloadResponse == null) {
            throw lastException;
        }

        return downloadResponse;
    }

}
