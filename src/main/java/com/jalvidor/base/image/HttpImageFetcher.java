/*
 * Downloads images for Fresco's pipeline over HttpURLConnection, adding the app's own headers and
 * handling redirects itself. fetch queues each request on a three-thread pool, where fetchImage
 * calls fetchWithRedirects. That method opens each hop through openConnection, returns the first
 * connection with a 2xx response and recurses on redirect codes. fetchImage then hands the body
 * stream to Fresco's callback and disconnects once it returns. A context callback cancels the
 * queued task when Fresco asks for cancellation. The executor is the only instance state, so one
 * fetcher serves many requests at once.
 */
package com.jalvidor.base.image;

import android.net.Uri;
import android.text.TextUtils;

import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.config.LocaleConfig;
import com.jalvidor.lib.util.device.DeviceUtil;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 解决https 网址无法获取图片的问题
 * 重写Fresco的NetworkFetcher,处理 GET 请求的网络抽象。详情请查看 {@link NetworkFetcher}。
 */
public class HttpImageFetcher extends BaseNetworkFetcher<FetchState> {

    private final ExecutorService executor;

    /**
     * A fixed pool of three threads means at most three downloads run at once; the rest wait in
     * the pool's queue.
     */
    public HttpImageFetcher() {
        this(Executors.newFixedThreadPool(3));
    }

    /**
     * Package-private, so code in this package can supply its own executor.
     */
    HttpImageFetcher(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        // No per-request state is needed beyond what the base FetchState already holds: the
        // consumer, the context and, through it, the URI.
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(final FetchState state, final Callback callback) {
        // submit returns at once, so fetch never blocks the calling pipeline thread on network
        // I/O.
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                fetchImage(state, callback);
            }
        });

        // 请求被取消时取消尚未开始的下载任务。
        state.getContext().addCallbacks(
                new BaseProducerContextCallbacks() {
                    @Override
                    public void onCancellationRequested() {
                        // cancel(false) never interrupts a thread already running fetchImage.
                        // onCancellation is reported only when cancel returns true; once the task
                        // has finished it returns false and nothing is reported.
                        if (future.cancel(false)) {
                            callback.onCancellation();
                        }
                    }
                });
    }

    /**
     * 获取图片
     * @param fetchState The fetchstate for the fetch.
     * @param callback  The callback to use when the fetch succeeds, fails or is cancelled.
     */
    void fetchImage(FetchState fetchState, Callback callback) {
        HttpURLConnection connection = null;
        try {
            // Allows up to five manual redirect hops; a sixth raises an IOException.
            connection = fetchWithRedirects(fetchState.getUri(), 5);
            if (connection != null) {
                // -1 passes no known content length. The stream must be fully read inside
                // onResponse, because the finally block disconnects as soon as it returns.
                callback.onResponse(connection.getInputStream(), -1);
            }
        } catch (IOException e) {
            // Only IOExceptions reach onFailure; any other exception ends the task without calling
            // the callback.
            callback.onFailure(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 请求地址并处理跨协议的重定向, 以及应用服务器的所有重定向
     * @param uri       The image URI to fetch.
     * @param maxRedirects  允许重定向的最大数量。
     * @return 响应成功的 HttpURLConnection
     * @throws IOException 抛出异常
     */
    private HttpURLConnection fetchWithRedirects(Uri uri, int maxRedirects) throws IOException {
        HttpURLConnection connection = openConnection(uri.toString());
        // getResponseCode sends the request; for connections that follow redirects themselves,
        // same-scheme redirects are already taken by this point.
        int responseCode = connection.getResponseCode();
        if (isSuccessCode(responseCode)) {
            return connection;
        }

        if (isRedirectCode(responseCode)) {
            String nextUriString = connection.getHeaderField("Location");
            // 在你需要重定向之前断开原始连接。
            connection.disconnect();
            Uri nextUri = (nextUriString == null) ? null : Uri.parse(new URL(connection.getURL(), nextUriString).toString());
            String originalUriScheme = uri.getScheme();

            // A hop is followed by hand only when redirects remain and a target exists, and either
            // the connection doesn't follow redirects itself (the app's own host) or the scheme
            // changes, such as http to https, which HttpURLConnection won't follow on its own.
            if (maxRedirects > 0
                    && nextUri != null
                    && (!connection.getInstanceFollowRedirects() || !nextUri.getScheme().equals(originalUriScheme))) {
                return fetchWithRedirects(nextUri, maxRedirects - 1);
            } else {
                // With maxRedirects at 0 the message reports too many redirects; otherwise the
                // target was missing or the automatic follow already declined it.
                String message =
                        (maxRedirects == 0)
                                ? formatMessage("URL %s follows too many redirects", uri.toString())
                                : formatMessage(
                                "URL %s returned %d without a valid redirect", uri.toString(), responseCode);
                throw new IOException(message);
            }
        }

        // Any code that is neither 2xx nor a listed redirect, such as 404 or 500, ends the fetch
        // with the code in the message.
        connection.disconnect();
        throw new IOException(
                String.format(Locale.getDefault(), "Image URL %s returned HTTP code %d", uri.toString(), responseCode));
    }


    /**
     * 为此格式化 Locale.getDefault() 中的消息
     */
    private static String formatMessage(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    // 当需要自定义请求时重写。
    protected HttpURLConnection openConnection(String url) throws IOException {
        url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        URL newUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) newUrl.openConnection();
        // The connect wait is 20 s and the read wait is 60 s; either timeout surfaces as an
        // IOException and reaches onFailure.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty(ServerUrls.getUserAgentKey(), ServerUrls.getClientAgent());
        connection.setRequestProperty(ServerUrls.getRefererKey(), ServerUrls.getEUrl());
        // 登录票据和租户只发给应用自己的服务器, 它的重定向在 fetchWithRedirects 里逐个地址再判断
        if (newUrl.getAuthority().equals(new URL(ServerUrls.trainingUrl).getAuthority())) {
            // With automatic following off, every redirect from this host comes back through
            // fetchWithRedirects and counts toward its five-hop limit.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("ticket", AppPreferences.getInstance().getGlobalStringOrEmpty("ticket"));
            connection.setRequestProperty("tenantId", AppPreferences.getInstance().getGlobalStringOrEmpty("tenantId"));
        }
        // These header values are the same for every image request and every host.
        connection.setRequestProperty("version", "2.7");
        connection.setRequestProperty("tenant_code", "acme");
        connection.setRequestProperty("os", "android");
        connection.setRequestProperty("app_version", DeviceUtil.VERSION);
        connection.setRequestProperty("is_saas", TextUtils.isEmpty("acme") ? "1" : "0");
        // The locale is read on each call, so a change to LocaleConfig.locale applies to the next
        // connection opened.
        connection.setRequestProperty("locale", LocaleConfig.locale);
        return connection;
    }

    /**
     * 解决https自签名证书
     */
    private static void trustAllCertificates() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }
        }};

        try {
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 200 to 299 count as success; 304 and the other 3xx codes fall to the redirect check or
     * the error path.
     */
    private static boolean isSuccessCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    private static boolean isRedirectCode(int responseCode) {
        // Codes 300, 301, 302, 303, 307 and 308 count as redirects; for any of them a missing
        // Location header ends the fetch with an IOException.
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
            case 308:
            case HttpURLConnection.HTTP_MULT_CHOICE:
                return true;
            default:
                return false;
        }
    }
}
