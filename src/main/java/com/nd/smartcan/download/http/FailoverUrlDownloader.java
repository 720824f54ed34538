/*
 * Downloads a URL through the inherited getStream. It first fills the ${ContentDownBaseUrl}
 * placeholder from GlobalParams, then resolves redirects with resolveRedirect. If the resolved
 * host appears in ApiConfig.getUrls(false), each listed host is tried in list order by
 * substituting it into the URL, stopping at the first success or a 404. Otherwise a single request
 * is made. Failures go to ReportLogger, a summary report follows the host loop, and if no response
 * was obtained the last caught exception is thrown.
 */
package com.nd.smartcan.download.http;

import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api.ApiConfig;
import com.nd.smartcan.content.transfer.report.ReportLogger;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.download.exception.HttpStatusException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 支持灾备host切换的DownLoader
 */
public class FailoverUrlDownloader extends HttpFileLoader
{
    /* 日志标识 */
    private static final String logTag = "c";

    public FailoverUrlDownloader()
    {
        super();
    }

    /**
     * 发起http请求,返回数据
     * 
     * @param url 连接URL
     * @param payload 数据负载
     * @param connectHttp 请求参数
     * @return 下载响应
     * @throws Exception 所有请求均失败时抛出最后的异常
     */
    @Override
    public DownloadResponse download(String url, Object payload, Map<String, Object> connectHttp) throws Exception
    {
        Log2.info(logTag, "remoteUrl:" + url);
        // Thrown unchanged when url is null or empty, because no request is made to replace it.
        IOException ex = new IOException(logTag + " Exception");
        DownloadResponse httpUrlConn = null;
        if (!TextUtils.isEmpty(url))
        {
            Object baseUrlObj = GlobalParams.getParam("ContentDownBaseUrl");
            Log2.info(logTag, "downBaseUrl:" + baseUrlObj);
            // The placeholder is replaced only when the URL starts with it and the global value is
            // non-empty, so "${ContentDownBaseUrl}/a.png" with value B becomes "B/a.png";
            // otherwise the URL is left as given.
            if (url.startsWith("${ContentDownBaseUrl}") && null != baseUrlObj && !TextUtils.isEmpty(baseUrlObj.toString()))
            {
                url = url.replace("${ContentDownBaseUrl}", baseUrlObj.toString());
            }
            String remoteUrl = url;
            Log2.info(logTag, "realUrl:" + remoteUrl);
            String requestUrl = resolveRedirect(remoteUrl, payload, connectHttp);
            Log2.info(logTag, "locationUrl:" + requestUrl);
            
            ArrayList<String> failoverList = new ArrayList<String>();
            // The host after redirects, not the original host, decides between failover and a
            // single request; a malformed URL throws here, outside any catch.
            String host = new URL(requestUrl).getHost();

            List<String> hosts = ApiConfig.getUrls(false);
            if (hosts == null || hosts.isEmpty() || !hosts.contains(host))
            {
                // 非灾备host，使用原requestUrl请求
                try
                {
                    httpUrlConn = getStream(requestUrl, payload, connectHttp);
                }
                catch (HttpStatusException e)
                {
                    Log2.info(logTag, "SelfIOException:" + Log.getStackTraceString(e));

                    // Status failures report the pre-redirect remoteUrl, while the IOException
                    // branch below reports the redirected requestUrl.
                    ReportLogger.reportRequest(remoteUrl, payload, connectHttp, null, 1, null, "failure", Log.getStackTraceString(e));

                    ex = e;
                }
                catch (IOException e)
                {
                    ex = e;
                    Log2.info(logTag, "IOException:" + Log.getStackTraceString(ex));

                    ReportLogger.reportRequest(requestUrl, payload, connectHttp, null, 1, null, "failure", Log.getStackTraceString(ex));
                }

            }
            else
            {
                for(String hostName : hosts)
                {
                    Log2.info(logTag, "Failover host:" + hostName);

                    // 记录灾备链接信息
                    failoverList.add(hostName);

                    String strUrl = requestUrl;
                    try
                    {
                        // String.replace swaps every occurrence of the host text in the URL, not
                        // just the authority part; if the list contains the original host it is
                        // retried in its list position.
                        strUrl = requestUrl.replace(host, hostName);

                        Log2.info(logTag, "Failover requestUrl:" + strUrl);
                        httpUrlConn = getStream(strUrl, payload, connectHttp);
                        break;
                    }
                    catch (HttpStatusException e)
                    {
                        ex = e;
                        Log2.info(logTag, "Failover SelfIOException:" + Log.getStackTraceString(ex));
                        // A 404 ends the loop at once, skipping the remaining hosts and the
                        // per-attempt report below.
                        if (e.getStatusCode() == 404)
                        {
                            break;
                        }
                        // Other status codes also record the original URL's host, so failoverList
                        // can hold more entries than hosts tried.
                        failoverList.add(new URL(remoteUrl).getHost());
                        // 记录自身链接信息
                        ReportLogger.reportRequest(remoteUrl, payload, connectHttp, null, 0, null, "failure", Log.getStackTraceString(ex));
                    }
                    catch (IOException e)
                    {
                        ex = e;
                        Log2.info(logTag, "Failover IOException:" + Log.getStackTraceString(ex));

                        // The attempt count reported is the number of hosts tried so far, e.g. 2
                        // on the second host.
                        ReportLogger.reportRequest(strUrl, payload, connectHttp, null, failoverList.size(), null, "failure", Log.getStackTraceString(ex));
                    }

                }

                if (failoverList.size() > 0)
                {
                    // Exceptions from the summary report are swallowed so they cannot replace the
                    // download result or the exception thrown below.
                    try
                    {
                        // 最终结果
                        if (null != httpUrlConn)
                        {
                            ReportLogger.reportRequest(remoteUrl, payload, connectHttp, null, failoverList.size(), failoverList, "success", "");
                        }
                        else
                        {
                            ReportLogger.reportRequest(remoteUrl, payload, connectHttp, null, failoverList.size(), failoverList, "failure", "");
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // Null here means every attempt failed or none ran, so the most recently stored exception
        // is thrown.
        if (null == httpUrlConn)
        {
            throw ex;
        }

        return httpUrlConn;
    }

}
