/*
 * Downloads a file after appending the provider's session UUID as a "&session=" query parameter,
 * swapping a leading ${ContentDownBaseUrl} placeholder for the global base URL. The URL then goes
 * through resolveRedirect. If the resolved host is one of the hosts from ApiConfig.getUrls, each
 * host is tried in list order until getStream succeeds; otherwise a single attempt is made.
 * Failures and the overall outcome are sent to ReportLogger with the session. The session is
 * masked in every logged URL, and the last failure is rethrown when nothing succeeds.
 */
package com.nd.smartcan.download.http;

import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api.ApiConfig;
import com.nd.smartcan.api.request.UuidProvider;
import com.nd.smartcan.content.transfer.report.ReportLogger;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.frame.dao.GlobalParams;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionFailoverRequest extends HttpFileLoader {
    private static final String TAG = "d";
    /**
     * May be null, in which case no session parameter is appended and the UUID stays null for
     * masking and reports.
     */
    UuidProvider sessionProvider;

    public SessionFailoverRequest(UuidProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    // hides the session id when a url is written to the log
    private static String maskSession(String url, UUID uuid) {
        // uuid.toString() is the exact text appended to the URL, so replacing it hides every copy
        // of the session.
        return url == null || uuid == null ? url : url.replace(uuid.toString(), "***");
    }

    @Override
    public DownloadResponse download(String remoteUrl, Object tag, Map<String, Object> param) throws Exception {
        UUID uuid = null;
        if (sessionProvider != null) {
            uuid = sessionProvider.getUuid();
            if (uuid != null && !uuid.equals("")) {
                remoteUrl += "&session=" + uuid;
            }
        }
        Log2.info(TAG, "remoteUrl:" + maskSession(remoteUrl, uuid));
        // Thrown as-is if remoteUrl is empty, so a caller always gets an IOException rather than a
        // null response.
        IOException lastException = new IOException(TAG + " Exception");
        DownloadResponse downloadResponse = null;
        if (!TextUtils.isEmpty(remoteUrl)) {
            Object downBaseUrl =  GlobalParams.getParam("ContentDownBaseUrl");
            Log2.info(TAG, "downBaseUrl:" + downBaseUrl);
            String realUrl = remoteUrl;
            // The placeholder is replaced only at the start of the URL and only when the global
            // parameter has non-empty text; otherwise realUrl equals remoteUrl.
            if (remoteUrl.startsWith("${ContentDownBaseUrl}") && downBaseUrl != null && !TextUtils.isEmpty(downBaseUrl.toString())) {
                realUrl = remoteUrl.replace("${ContentDownBaseUrl}", downBaseUrl.toString());
            }
            Log2.info(TAG, "realUrl:" + maskSession(realUrl, uuid));
            String locationUrl = resolveRedirect(realUrl, tag, param);
            Log2.info(TAG, "locationUrl:" + maskSession(locationUrl, uuid));
            ArrayList<String> failoverList = new ArrayList<String>();
            String host = new URL(locationUrl).getHost();
            // The flag passed here is true when a session parameter was appended, whatever letter
            // case it uses.
            List<String> hostList = ApiConfig.getUrls(remoteUrl.toLowerCase().contains("&session="));
            // Failover runs only when the resolved host is one of the configured hosts; any other
            // host gets one direct attempt in the else branch.
            if (hostList != null && !hostList.isEmpty() && hostList.contains(host)) {
                for (String hostName : hostList) {
                    Log2.info(TAG, "Failover host:" + hostName);
                    failoverList.add(hostName);
                    String requestUrl = locationUrl;
                    try {
                        requestUrl = locationUrl.replace(host, hostName);
                        Log2.info(TAG, "Failover requestUrl:" + maskSession(requestUrl, uuid));
                        downloadResponse = getStream(requestUrl, tag, param);
                        break;
                    } catch (HttpStatusException e) {
                        lastException = e;
                        Log2.info(TAG, "Failover SelfIOException:" + Log.getStackTraceString(lastException));
                        // A non-404 status adds realUrl's host to failoverList as well and reports
                        // with a count of 0, then the loop moves on to the next host.
                        if (e.getStatusCode() != 404) {
                            requestUrl = realUrl;
                            failoverList.add(new URL(requestUrl).getHost());
                            ReportLogger.reportWithSession(requestUrl, tag, param, null, 0, null, "failure", Log.getStackTraceString(lastException), uuid);
                        } else {
                            // a 404 is not retried on the other hosts
                            break;
                        }
                    } catch (IOException e) {
                        lastException = e;
                        Log2.info(TAG, "Failover IOException:" + Log.getStackTraceString(lastException));
                        // The count is the size of failoverList so far; on the second host with no
                        // earlier status errors it is 2.
                        ReportLogger.reportWithSession(requestUrl, tag, param, null, failoverList.size(), null, "failure", Log.getStackTraceString(lastException), uuid);
                    }
                }
                // Exceptions from the summary report are swallowed so they cannot replace the
                // download result or the rethrown failure.
                if (failoverList.size() > 0) {
                    try {
                        if (downloadResponse != null) {
                            ReportLogger.reportWithSession(realUrl, tag, param, null, failoverList.size(), failoverList, "success", "", uuid);
                        } else {
                            ReportLogger.reportWithSession(realUrl, tag, param, null, failoverList.size(), failoverList, "failure", "", uuid);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                String requestUrl = locationUrl;
                try {
                    downloadResponse = getStream(requestUrl, tag, param);
                } catch (HttpStatusException e) {
                    lastException = e;
                    Log2.info(TAG, "SelfIOException:" + Log.getStackTraceString(lastException));
                    // A status error reports realUrl, while an I/O error below reports the
                    // redirected locationUrl; both use an attempt count of 1.
                    ReportLogger.reportWithSession(realUrl, tag, param, null, 1, null, "failure", Log.getStackTraceString(lastException), uuid);
                } catch (IOException e) {
                    lastException = e;
                    Log2.info(TAG, "IOException:" + Log.getStackTraceString(lastException));
                    ReportLogger.reportWithSession(locationUrl, tag, param, null, 1, null, "failure", Log.getStackTraceString(lastException), uuid);
                }
            }
        }

        // Holds the most recent exception caught in either branch.
        if (downloadResponse == null) {
            throw lastException;
        }

        return downloadResponse;
    }

}
