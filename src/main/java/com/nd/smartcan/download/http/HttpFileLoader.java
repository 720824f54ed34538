/*
 * Opens HTTP and HTTPS URLs as buffered streams for downloading and rejects every other scheme.
 * getStream handles one redirect of any 3xx status. It then retries up to three more times on
 * statuses other than 200, 206, 403 and 404, and turns a failed body read into an
 * HttpStatusException carrying the status and error body. resolveRedirect only peeks for a 302
 * target. Both go through openConnection, which encodes the URL, asks for identity encoding,
 * copies the extra map into request headers and sets both timeouts.
 */
package com.nd.smartcan.download.http;

import android.net.Uri;
import android.text.TextUtils;

import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.download.core.DownloadResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 下载基础类
 */
public class HttpFileLoader implements FileDownloader {

    private static final String TAG = "a";

    /**
     * Applied to every connection openConnection opens, including retries and the redirect
     * target.
     */
    private final int connectTimeout = 5 * 1000; // milliseconds
    private final int readTimeout = 20 * 1000; // milliseconds

    /**
     * 按协议获取下载数据流
     *
     * @param imageUri URL
     * @param extra    附加参数
     * @return DownloadResponse
     */
    @Override
    public DownloadResponse download(String imageUri, Object data, Map<String, Object> extra) throws Exception {
        // Scheme.fromUrl decides the path; anything other than HTTP or HTTPS goes to loadOther,
        // which a subclass may override.
        switch (Scheme.fromUrl(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStream(imageUri, data, extra);
            default:
                return loadOther(imageUri, data);
        }
    }

    /**
     * 默认不支持HTTP(S)以外的协议(也可以自实现对于该协议支持的{@link DownloadResponse})
     *
     * @param imageUri URL
     * @param data     附加参数
     * @return 数据流包装
     * @throws Exception
     */
    protected DownloadResponse loadOther(String imageUri, Object data) throws Exception {
        // Always throws, so this class itself serves only HTTP and HTTPS.
        throw new UnsupportedOperationException(String.format("UIL doesn't support scheme(protocol) by default [%s]. " +
                "You should implement this support yourself (BaseFileDownLoader.getStreamFromOtherSource(...))", imageUri));
    }

    /**
     * 获取下载数据流.
     *
     * @param imageUri URL
     * @param extra    附加参数
     * @return 数据流包装
     * @throws Exception
     */
    protected DownloadResponse getStream(String imageUri, Object data, Map<String, Object> extra) throws Exception {
        //解析参数并且重试3次
        HttpURLConnection conn = openConnection(imageUri, data, extra);
        conn.connect();
        conn.setInstanceFollowRedirects(false);
        String location = imageUri;
        // Any 3xx status counts here. With a non-empty Location header, the request is reopened
        // once at that URL, which also becomes the target for the retries below.
        if (conn.getResponseCode() / 100 == 3) {
            String redirectUrl = conn.getHeaderField("Location");
            if (!TextUtils.isEmpty(redirectUrl)) {
                location = redirectUrl;
                conn = openConnection(location, data, extra);
                conn.connect();
            }
        }
        int responseCode = conn.getResponseCode();
        int count = 0;
        // Makes up to three extra attempts at the same location. 200, 206, 403 and 404 stop the
        // loop at once, so a 503 is tried three more times, and the last status is kept whatever
        // it is.
        while (count < 3 && responseCode != 200 && responseCode != 206 && responseCode != 403 && responseCode != 404) {
            conn = openConnection(location, data, extra);
            // getResponseCode connects the new connection implicitly, so no separate connect call
            // is needed in the loop.
            responseCode = conn.getResponseCode();
            count++;
        }
        //数据流和数据长度
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            // A failing status makes getInputStream throw IOException. The whole error stream body
            // is read into the exception, together with the status code and the original message
            // and cause.
            String error = readAll(new BufferedInputStream(conn.getErrorStream()));
            HttpStatusException ex = new HttpStatusException(e.getMessage(), e.getCause());
            ex.setStatusCode(conn.getResponseCode());
            ex.setBody(error);
            throw ex;
        }
        // Wraps the body in a 32 KB buffer; the length is -1 when the server sends no
        // Content-Length.
        return new DownloadResponse(new BufferedInputStream(is, 32 * 1024), conn.getContentLength());
    }

    /**
     * Unlike getStream, only 302 counts as a redirect here. Any other status, or a host that
     * cannot be reached, returns the input URL unchanged, so the caller's failover still runs.
     * Only the status line and headers are read; the connection is then closed.
     */
    protected String resolveRedirect(String imageUri, Object data, Map<String, Object> extra) throws Exception {
        // The disconnect in finally runs even when the IOException is swallowed, so this check
        // releases its connection on every path after opening it.
        HttpURLConnection conn = openConnection(imageUri, data, extra);
        try {
            conn.connect();
            conn.setInstanceFollowRedirects(false);
            if (conn.getResponseCode() == 302) {
                String redirectUrl = conn.getHeaderField("Location");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    imageUri = redirectUrl;
                }
            }
        } catch (IOException e) {
            // 主机不可达时按原地址下载，由调用方尝试其他主机
        } finally {
            conn.disconnect();
        }
        return imageUri;
    }

    /**
     * Reads lines and joins them without separators, so a two-line body a and b becomes ab. A read
     * error just stops the loop and returns what was read so far.
     */
    private static String readAll(InputStream is) {
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuffer rst = new StringBuffer();
        try {
            while (true) {
                String s = bufferedReader.readLine();
                if (s != null) {
                    rst.append(s);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rst.toString();
    }

    /**
     * Create {@linkplain HttpURLConnection HTTP connection}
     */
    protected HttpURLConnection openConnection(String url, Object data, Map<String, Object> extra) throws Exception {
        // Escapes only characters outside this set, so reserved URL characters and existing %
        // escapes pass through. Spaces become %20, and non-ASCII characters become UTF-8 percent
        // escapes.
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        // Asks the server for an uncompressed body.
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (null != extra && extra.size() > 0) {
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                // Each extra entry becomes a request header; its value is cast to String, so a
                // value of any other type throws ClassCastException.
                conn.setRequestProperty(entry.getKey(), (String) entry.getValue());
            }
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

}
