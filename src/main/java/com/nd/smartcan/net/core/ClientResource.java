/*
 * Builds and sends one HTTP request. The constructor picks a network client, with an SSL config
 * when a cache key is given, and sets default timeouts, no retries, Accept headers and trace
 * headers. The with and add methods then collect body, files, cookies, URI params and options.
 * Fetch, post and delete calls go through handleRequest, which times and logs the call, then
 * through doExecute. doExecute resolves ${key} placeholders, applies trace options, cookies and
 * options, and sends through the security delegate, retrying on its say. Global params and the
 * user agent are static and shared by all instances.
 */
package com.nd.smartcan.net.core;

import android.net.Uri;
import android.text.TextUtils;

import com.nd.android.network.NetworkClient;
import com.nd.android.network.NetworkRequest;
import com.nd.android.network.NetworkClientManager;
import com.nd.android.network.SslConfig;
import com.nd.android.http.body.TypedOutput;
import com.nd.android.http.error.HttpException;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.handler.SecurityDelegate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Description: For online resource
 */
public class ClientResource {

    /**
     * Created once in the constructor and reused; the timeout, retry, header and body methods all
     * write into this object.
     */
    private NetworkRequest httpRequest;

    private NetworkClient client;

    private String uri;

    /**
     * Passed to createBody when the body is built; JSON unless withFormat changes it.
     */
    private BodyFormat format = BodyFormat.JSON;

    private Object body;

    private List<NameValue> cookies;

    private String rawBody;

    /**
     * Per-instance ${key} values, applied before the global ones, so the instance value wins for a
     * shared key.
     */
    private Map<String, Object> uriParams = new HashMap<String, Object>(1);

    /**
     * Static and read on each expandUri, so a value set here reaches every instance, including
     * ones built before it was set.
     */
    private static ConcurrentHashMap<String, Object> globalParams = new ConcurrentHashMap<String, Object>(1);

    private Map<String, String> headers;

    private Map<String, File> files;

    /**
     * Created lazily by getTraceId, then kept for the life of the instance.
     */
    private String traceId;

    /**
     * Trace 是否开启
     */
    private boolean traceEnabled = true;

    /**
     * Trace 采样数
     */
    private int sampled = 1;

    /**
     * Turning tracing off makes doExecute skip the security interceptors; the trace headers added
     * in the constructor are still sent.
     */
    @SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
    public void setTraceEnabled(boolean enabled) {
        this.traceEnabled = enabled;
    }

    /**
     * Settings from withOptions, read by doExecute for the no-authorization flag, trace ids, user
     * agent and extra headers; null until withOptions receives a non-null map.
     */
    private Map<String, Object> options;

    public ClientResource(String uri) {
        this(uri, null, null);
    }

    public ClientResource(String uri, String sslCacheKey, String sslDirUrl) {
        this(uri, sslCacheKey, sslDirUrl, null);
    }



    /**
     * httpRequest must exist before the timeout, retry and header calls, which all write into it.
     * Defaults are a 10000 connect timeout, a 60000 read timeout and no retries. The static
     * userAgent is read here, so setUserAgent affects only instances built afterwards. Non-empty
     * caller headers replace the generated trace headers, and then no traceId is created here.
     */
    public ClientResource(String uri, String sslCacheKey, String sslDirUrl, List<Header> headers) {
        super();
        // A null or blank cache key gets the manager's default client; otherwise an SslConfig from
        // the key and directory url selects the client.
        if (sslCacheKey == null || sslCacheKey.trim().length() == 0) {
            client = NetworkClientManager.getInstance().getClient(null);
        } else {
            SslConfig sslConfig = new SslConfig(sslCacheKey, sslDirUrl);
            client = NetworkClientManager.getInstance().getClient(sslConfig);
        }
        this.uri = uri;
        httpRequest = NetworkRequest.create(this.uri);
        setConnectTimeout(10000);
        setReadTimeout(60000);
        setRetryCount(0);
        addHeader("Accept-Language", ClientResourceUtils.getAcceptLanguage());
        addHeader("Accept", "application/json");
        Log2.debug("ClientResource", "Accept-Language: " + ClientResourceUtils.getAcceptLanguage());
        if (!TextUtils.isEmpty(userAgent)) {
            addHeader("User-Agent", userAgent);
        }
        if (headers != null && !headers.isEmpty()) {
            Log2.error("ClientResource",
                    "构造 ClientResource 时 trace 相关信息由外部传入");
            addHeaders(headers);
        } else {
            Log2.error("ClientResource",
                    "构造 ClientResource 时 trace 相关信息由 ClientResource 自己设置");
            //添加trace相关的header
            addHeaders(buildTraceHeaders());
        }

    }

    /**
     * Merges into earlier options, with a later value replacing an earlier one under the same key;
     * a null map changes nothing.
     */
    public final ClientResource withOptions(Map<String, Object> options) {
        if (options != null) {
            if (this.options == null) {
                this.options = new HashMap<String, Object>();
            }
            this.options.putAll(options);
        }
        return this;
    }

    public final ClientResource withFormat(BodyFormat format) {
        this.format = format;
        return this;
    }

    /**
     * Adding a file under the same key again replaces the earlier file.
     */
    public final ClientResource withFile(String uri, File path) {
        if (this.files == null) {
            files = new HashMap<String, File>();
        }
        files.put(uri, path);
        return this;
    }

    public final ClientResource withBody(Object body) {
        this.body = body;
        return this;
    }

    public final ClientResource withRawBody(String rawBody) {
        this.rawBody = rawBody;
        return this;
    }

    public final void setRetryCount(int count) {
        httpRequest.getRetryPolicy().setMaxRetries(count);
    }

    /**
     * A zero or negative value is ignored, and the previous timeout stays (10000 from the
     * constructor unless changed).
     */
    public final void setConnectTimeout(int timeout) {
        if (timeout <= 0) {
            return;
        }
        httpRequest.setConnectTimeout(timeout);
    }

    public final void setReadTimeout(int timeout) {
        if (timeout <= 0) {
            return;
        }
        httpRequest.setReadTimeout(timeout);
    }

    /**
     * An empty key or value is dropped without notice.
     */
    public final void addHeader(String key, String value) {
        if (ClientResourceUtils.isEmpty(key) || ClientResourceUtils.isEmpty(value)) {
            return;
        }
        httpRequest.addHeader(key, value);
    }

    //批量添加Header
    public final void addHeaders(List<Header> headers) {
        httpRequest.addHeaders(headers);
    }

    public final List<Header> getHeaders() {
        return httpRequest.getHeaders();
    }

    public final void addCookie(String key, String value) {
        if (ClientResourceUtils.isEmpty(key) || ClientResourceUtils.isEmpty(value)) {
            return;
        }

        List<NameValue> cookie = new ArrayList<NameValue>(1);
        cookie.add(new NameValue(key, value));
        addCookies(cookie);
    }

    public final void addCookies(List<NameValue> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        if (this.cookies == null) {
            this.cookies = new ArrayList<NameValue>();
        }
        this.cookies.addAll(cookies);
    }

    /**
     * A null value is kept and later resolves to an empty string in lookupParam.
     */
    public final void addUriParam(String key, Object value) {
        if (ClientResourceUtils.isEmpty(key)) {
            return;
        }

        uriParams.put(key, value);
    }

    public final void addUriParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        uriParams.putAll(params);
    }

    /**
     * Set global URL param, which will be replace in url, replace format is ${key}.
     */
    public static void setGlobalParam(String key, Object value) {
        if (ClientResourceUtils.isEmpty(key)) {
            return;
        }

        // ConcurrentHashMap rejects null keys and values, so both are filtered out here; a null
        // value leaves an existing entry in place.
        if (value == null) {
            return;
        }

        globalParams.put(key, value);
    }

    public final String getResolvedUri() {
        String url = expandUri();
        // Removes placeholders left after expansion: /u/${id} with no id set passes through
        // expandUri unchanged, then becomes /u/.
        url = url.replaceAll("\\$\\{.*\\}", "");
        return url;
    }

    /**
     * URL 替换： express <code>"${pathVar}"<code> will be replaced with actual
     * value.
     */
    public final String expandUri() {
        String url = uri;

        // String.replace changes every literal copy of ${key}. With uri /users/${uid}, instance
        // uid 7 and global uid 9, the result is /users/7, because the global pass no longer finds
        // the placeholder.
        if (uriParams.size() > 0) {
            Iterator<String> iterator = uriParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = lookupParam(uriParams, key);
                String expr = "${" + key + "}";
                url = url.replace(expr, value);
            }
        }

        if (globalParams.size() > 0) {
            Iterator<String> iterator = globalParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = lookupParam(globalParams, key);
                String expr = "${" + key + "}";
                url = url.replace(expr, value);
            }
        }
        return url;
    }

    /**
     * A missing or null value yields an empty string, so its placeholder is removed instead of
     * becoming the text null.
     */
    private String lookupParam(Map<String, Object> paramMap, String key) {
        if (paramMap.get(key) == null) {
            return "";
        }
        return paramMap.get(key).toString();
    }

    public final <T> T fetchAsType(ValueLookup lookup) throws ApiException {
        // Sends with method code 0; an empty response text returns null without parsing.
        String text = handleRequest(0);
        if (ClientResourceUtils.isEmpty(text)) {
            return null;
        }

        return ClientResourceUtils.fromJson(text, lookup);
    }

    public final <T> T fetchAsClass(Class<T> clazz) throws ApiException {
        String text = handleRequest(0);
        if (ClientResourceUtils.isEmpty(text)) {
            return null;
        }
        // A String target gets the raw response text, with no JSON parsing.
        if (clazz.getName().equals("java.lang.String")) {
            return (T) text;
        }

        return ClientResourceUtils.fromJson(text, clazz);

    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Deprecated
    public final <T> T fetchWithUri(String uri, ValueLookup lookup) throws ApiException {
        // The argument becomes the raw body, not the request address, before posting.
        withRawBody(uri);
        return postAs(lookup);
    }

    @SuppressWarnings("unchecked")
    public final <T> T postAs(ValueLookup lookup) throws ApiException {
        // Each reflective failure while building the body is logged, then rethrown as
        // IllegalArgumentException, so nothing is sent.
        boolean catchException = false;
        TypedOutput out = null;
        try {
            out = ClientResourceUtils.createBody(format, rawBody, body, headers, files);
        } catch (NoSuchMethodException e) {
            catchException = true;
            Log2.debug("ClientResource", "  <T> T post(IJsonConverter jsonConverter) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            catchException = true;
            Log2.info("ClientResource", "  <T> T post(IJsonConverter jsonConverter) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            catchException = true;
            Log2.debug("ClientResource", "  <T> T post(IJsonConverter jsonConverter) InvocationTargetException" + e.getMessage());
        }
        if (catchException) {
            throw new IllegalArgumentException("object 对象转型失败！");
        }
        // The body must be on the request before handleRequest sends it with method code 1.
        httpRequest.setBody(out);
        String text = handleRequest(1);

        if (ClientResourceUtils.isEmpty(text)) {
            return null;
        }

        return ClientResourceUtils.fromJson(text, lookup);
    }

    /**
     * Puts the body on the request as postAs does, for a request sent with execute(method).
     */
    protected final void attachBody() {
        try {
            httpRequest.setBody(ClientResourceUtils.createBody(format, rawBody, body, headers, files));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("object 对象转型失败！");
        }
    }

    public final String deleteAsString() throws ApiException {
        // Uses method code 3 and returns the response text without parsing.
        return handleRequest(3);
    }

    protected final HttpResponse execute(int method) throws ApiException {
        return doExecute(method, traceEnabled);
    }

    protected final HttpResponse doExecute(int method, boolean isNeedTrace) throws ApiException {
        // These handlers run once per execute, outside the retry loop below.
        SecurityDelegate.getInstance().runHandlers();

        // Placeholders are resolved on each execute, so params added between calls are picked up.
        String finalPath = getResolvedUri();
        httpRequest.setUrl(finalPath);
        int retryCount = 0;
        boolean cleanAuth = false;
        if (options != null) {
            // Any value whose text is true in any case, such as Boolean.TRUE or the string TRUE,
            // removes the Authorization header below.
            Object noAuthorization = options.get("_maf_no_authorization");
            if (noAuthorization != null) {
                cleanAuth = "true".equalsIgnoreCase(noAuthorization.toString());
            }
        }
        // One delegate serves every attempt in the loop, carrying the method and the auth flag.
        RequestDelegateImpl requestDelegate = new RequestDelegateImpl(this, method, cleanAuth);
        applyTraceParams(options);
        String cookieString = ClientResourceUtils.buildCookie(cookies);
        if (!ClientResourceUtils.isEmpty(cookieString)) {
            httpRequest.addHeader("Cookie", cookieString);
        }
        applyOptions(options);
        httpRequest.setMethod(method);
        //检查是否应该优化DNS
        boolean isOptimizeDns = isDnsOptimized();
        httpRequest.setAllowRewrite(isOptimizeDns);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("反劫持状态");
        stringBuilder.append(" url=[").append(finalPath).append("]");
        stringBuilder.append(" isOptimizeDns").append("  ").append(isOptimizeDns);
        stringBuilder.append(" 清除校验权限 cleanAuth ").append(cleanAuth);
        Log2.error("ClientResource", stringBuilder.toString());
        if (cleanAuth) {
            httpRequest.removeHeader("Authorization");
        }
        // 处理安全插件前置拦截器，出错时按处理结果重试，最多重试5次
        while (true) {
            // Each pass reruns the interceptors when tracing is on, then the final send handler. A
            // failure is retried only while handleError returns 1, and retryCount counts those
            // retries. If it returns 1 every time, the request goes out six times and the sixth
            // failure is thrown; any other answer throws at once.
            try {
                if (isNeedTrace) {
                    SecurityDelegate.getInstance().applyInterceptors(requestDelegate);
                }
                SecurityDelegate.getInstance().runFinalSendHandler(requestDelegate);
                return sendRequest(client, httpRequest);
            } catch (HttpException e) {
                ApiException ae = ClientResourceUtils.toApiException(e);
                if (SecurityDelegate.getInstance().handleError(requestDelegate, ae) != 1 || ++retryCount > 5) {
                    throw ae;
                }
            }
        }
    }

    /**
     * 发送HTTP请求
     *
     * @throws HttpException
     */
    protected HttpResponse sendRequest(NetworkClient client, NetworkRequest request) throws HttpException {
        // Protected and non-final, so a subclass can replace the transport; here the chosen client
        // executes the request.
        return client.execute(request);
    }

    protected final String handleRequest(int method) throws ApiException {
        String originUri = getResolvedUri();
        //增加超时采集
        long start = System.currentTimeMillis();
        Log2.error("ClientResource", "handleRequest start, uri=" + originUri);
        try {
            // The elapsed time is logged both on success and on ApiException; other exceptions
            // leave with no timing line.
            HttpResponse response = execute(method);
            String text = ClientResourceUtils.readText(response);
            Log2.error("ClientResource", "handleRequest end, time=" + (System.currentTimeMillis() - start) + "ms, uri=" + originUri);
            return text;
        } catch (ApiException e) {
            Log2.debug("ClientResource", "handleRequest end, time=" + (System.currentTimeMillis() - start) + "ms, uri=" + originUri);
            throw e;
        }

    }

    /**
     * Shared by all instances: the constructor adds it as User-Agent when non-empty, and
     * applyOptions appends to it.
     */
    private static String userAgent;

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    /**
     * Takes the defaults built at start (ClientResourceDefaults): the User-Agent of later instances.
     */
    public static void applyDefaults(String defaultUserAgent) {
        setUserAgent(defaultUserAgent);
    }

    /**
     * 获取traceId
     * 
     * @return
     */
    public final String getTraceId() {
        // A random UUID loses its dashes, leaving 32 hex characters:
        // 1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d becomes 1a2b3c4d5e6f4a7b8c9d0e1f2a3b4c5d, and
        // getSpanId returns its first 16, 1a2b3c4d5e6f4a7b.
        if (traceId == null) {
            traceId = UUID.randomUUID().toString();
            traceId = traceId.replace("-", "");
        }

        return traceId;
    }

    /**
     * 获取SpanId = traceId.substring(0, 16)
     * 
     * @return
     */
    public final String getSpanId() {
        return getTraceId().substring(0, 16);
    }

    /**
     * 产生Trace的Headers
     * 
     * @return
     */
    protected final List<Header> buildTraceHeaders() {
        // getTraceId creates the id if needed, so these headers and later getTraceId calls give
        // the same id.
        List<Header> traceHeaders = new ArrayList<Header>();
        traceHeaders.add(new BasicHeader("X-B3-Sampled", String.valueOf(sampled)));
        traceHeaders.add(new BasicHeader("X-B3-TraceId", getTraceId()));
        traceHeaders.add(new BasicHeader("X-B3-SpanId", getSpanId()));
        return traceHeaders;
    }

    /**
     * Each of the three X-B3 option values present is added as its own header through addHeader,
     * as String.valueOf text.
     */
    private boolean applyTraceParams(Map<String, Object> options) {
        boolean hasTraceInfo = false;
        if (options != null) {
            Object sampledObj = options.get("X-B3-Sampled");
            if (sampledObj != null) {
                addHeader("X-B3-Sampled", String.valueOf(sampledObj));
                hasTraceInfo = true;
            }
            Object traceIdObj = options.get("X-B3-TraceId");
            if (traceIdObj != null) {
                addHeader("X-B3-TraceId", String.valueOf(traceIdObj));
                hasTraceInfo = true;
            }
            Object spanIdObj = options.get("X-B3-SpanId");
            if (spanIdObj != null) {
                addHeader("X-B3-SpanId", String.valueOf(spanIdObj));
                hasTraceInfo = true;
            }
        }
        Log2.error("ClientResource", "扩张参数中是否包含trace相关信息, hasTraceInfo = " + hasTraceInfo);
        return hasTraceInfo;
    }

    /**
     * 注意：applyOptions方法中提到的所有的header都是作为头放入HttpRequest中的
     * 
     * @param options
     */
    @SuppressWarnings("unchecked")
    public void applyOptions(Map<String, Object> options) {
        // Also called by doExecute with the stored options; with none, only a log line is written.
        if (options == null || options.isEmpty()) {
            Log2.error("ClientResource", "Options is null or empty");
            return;
        }
        // Header names and values are URI-encoded, leaving the characters in this set as they are.
        String encode = ClientResourceUtils.getAllowedUriChars();
        //在UA中追加扩展内容
        Object userAgentAppendObj = options.get("_maf_user_agent");
        if (userAgentAppendObj != null && userAgentAppendObj instanceof String) {
            // A String under _maf_user_agent is appended to the static user agent, and the result
            // is added as a User-Agent header; other types are ignored.
            addHeader(Uri.encode("User-Agent", encode), ClientResourceUtils.appendUserAgent(userAgent, (String) userAgentAppendObj));
        }
        //处理自定义Header
        Object extraHeaders = options.get("_maf_header");
        if (extraHeaders != null && extraHeaders instanceof JSONObject) {
            JsonDocument jsonDocument = new JsonDocument(extraHeaders.toString());
            if (jsonDocument.isObject()) {
                Map<String, Object> extraMap = jsonDocument.toMap();
                List<Header> headers = getHeaders();
                //验证Header内是否有重复的头部
                for (Header header : headers) {
                    String key = header.getName();
                    //重复的头去除
                    if (extraMap.containsKey(key)) {
                        Object duplicated = extraMap.remove(key);
                        Log2.error("ClientResource", "Extra Headed is duplicated. Ignored!!! Key=" + key + " value=" + duplicated);
                    }
                }
                Set<Map.Entry<String, Object>> entrySet = extraMap.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    String key = entry.getKey();
                    Object objVal = entry.getValue();
                    // Only String values are added, and reserved header names are skipped without
                    // a log line.
                    if (objVal != null && objVal instanceof String) {
                        String val = (String) objVal;
                        if (!ClientResourceUtils.isReservedHeader(key)) {
                            addHeader(Uri.encode(key, encode), Uri.encode(val, encode));
                            Log2.error("ClientResource", "new extra header added, " + key + ":" + objVal);
                        }
                    } else {
                        Log2.error("ClientResource", "key or value is not String");
                    }
                }
            }
        }
    }

    /**
     * 是否启用DNS优化
     * @return
     */
    protected boolean isDnsOptimized() {
        // Passed to setAllowRewrite on each execute; a subclass can override it to return false.
        return true;
    }
}
