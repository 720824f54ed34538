/*
 * Builds, sends and reads a single HTTP request on top of HttpRequest. Callers set a base URL that
 * may hold ${name} placeholders, query parameters, headers, options, bindings and a body, and
 * adding a body switches the method to POST. send clears the cached response and calls exec. exec
 * calls buildRequest, which substitutes bindings through serialize, appends the query string and
 * applies format, headers, timeout and, for POST, the body; exec then executes the request and
 * records statusCode, failed and error. The response text is read once and cached, and getCache
 * parses it into a JsonDocument. computeIdentifier hashes the same URL plus sorted body fields and
 * extras into an MD5 key.
 */
package com.nd.smartcan.http;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.JsonUtils;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.BodyFormat;
import com.nd.smartcan.net.core.ResultCode;
import com.nd.smartcan.net.core.ServerErrorInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask {

    static final String TAG = "b";
    private HttpRequest request;
    private HttpResponse response;

    /**
     * Created on the first addParam; buildQueryString encodes it afresh each time a URL is built,
     * so params added after a send apply to the next send.
     */
    private Map<String, String> queryParams;

    /**
     * Defaults to a JSON request, with the url kept as the baseUrl, placeholders included.
     */
    public HttpTask(String url) {
        this(url, true);
    }

    /**
     * Filled only by addHeaders; a later value for the same name replaces the earlier one.
     */
    private HashMap<String, String> defaultHeaders = new HashMap<String, String>();

    /**
     * Set by buildRequest to the final URL, after placeholder substitution and with the query
     * string appended.
     */
    private String url;

    private HttpEntity entity = null;


    /**
     * -1 until the first exec; exec sets 0 before each call, then the HTTP status or a server
     * status taken from an ApiException.
     */
    private int statusCode = -1;

    private List<Object> files = null;

    private List<String> fileNames = null;

    private String responseString = null;

    /**
     * Passed to setReadTimeout in buildRequest, in milliseconds: 1000 * 60 * 1 = 60000.
     */
    private int timeout = 1000 * 60 * 1; //1分钟读取超时

    /**
     * Keys are stored wrapped, as "${name}", so serialize can replace them by plain text search;
     * null until the first bindParam.
     */
    private HashMap<String, Object> bindings = null;


    /**
     * Fields collected by addPostParams; when non-empty it makes buildRequest attach a body on
     * POST and adds its fields to computeIdentifier.
     */
    private JSONObject bodyJson = new JSONObject();
    /**
     * Raw body from setPostBody; when there are no files it is sent instead of bodyJson.
     */
    private String bodyString = null;

    private String baseUrl = "";

    /**
     * Chooses JSON or FORM format in buildRequest and decides whether applyBody sends bodyJson as
     * raw text or as form fields.
     */
    private boolean jsonRequest = true;


    /**
     * Last failure recorded by exec; a later successful exec does not clear it.
     */
    private ApiException error;

    public enum HttpMethod {

        /**
         * 已经废弃，保留枚举
         */
        DEPRECATED_GET_OR_POST(-1),
        /**
         * The codes are passed to executeWithBody and are also keys of the lookup table, so each code
         * must stay unique.
         */
        GET(0), POST(1), PUT(2), DELETE(3), HEAD(4), OPTIONS(5), TRACE(6), PATCH(7);
        private int code;

        // lookup table
        private static synchronized SparseArray<HttpMethod> getLookup() {
            // The table is reached through this method because the enum constructor runs before
            // the class's static initializers and may not read a static field directly; the first
            // constant creates it.
            if (null == methodsByCode) {
                methodsByCode = new SparseArray<HttpMethod>();
            }
            return methodsByCode;
        }

        /**
         * Must stay without an initializer: one would run after every constant is constructed and
         * replace the filled table, losing for example GET under key 0.
         */
        private static SparseArray<HttpMethod> methodsByCode;


        HttpMethod(int code) {
            this.code = code;
            getLookup().put(code, this);
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * 构建新的获取数据的请求
     */
    public HttpTask(String baseUrl, boolean json) {
        // baseUrl is kept unsubstituted; serialize replaces its placeholders each time
        // buildRequest or computeIdentifier runs.
        this.baseUrl = baseUrl;
        this.jsonRequest = json;
    }


    public String getBaseUrl() {
        return baseUrl;
    }

    public void addHeaders(Map<String, String> headers) {
        defaultHeaders.putAll(headers);
    }

    /**
     * Binding the same name again replaces its value. Example: bindParam("id", 5) with base
     * "/users/${id}" yields "/users/5".
     */
    public void bindParam(String name, Object value) {
        if (bindings == null) {
            bindings = new HashMap<String, Object>();
        }
        bindings.put("${" + name + "}", value);
    }

    /**
     * Does nothing before any bindParam; the key is wrapped the same way as in bindParam.
     */
    public void unbindParam(String name) {
        if (bindings == null) {
            return;
        }
        bindings.remove("${" + name + '}');
    }



    /**
     * Turns a Map into JSON object text, a List into JSON array text and anything else into its
     * toString, then substitutes every bound placeholder in that text.
     */
    private String serialize(Object param) {
        String text = null;
        if (param instanceof Map) {
            text = new JSONObject((Map) param).toString();
        } else if (param instanceof List) {
            text = new JSONArray((List) param).toString();
        } else {
            text = param.toString();
        }
        if (bindings == null || bindings.size() == 0) {
            return text;
        }


        if (!text.contains("${"))
            return text;

        Object val;

        for (String key : bindings.keySet()) {
            val = bindings.get(key);
            // Strings and numbers are inserted as bare text: binding page=2 turns "p=${page}" into
            // "p=2".
            if (val instanceof String) {
                text = text.replace(key, (String) val);
            } else if (val instanceof Number) {
                text = text.replace(key, val.toString());
            } else if (val instanceof Map) {
                try {
                    String json = JsonUtils.mapToJson((Map) val);

                    // The quoted form is replaced first so a placeholder written as a JSON string
                    // becomes a JSON value: {"q":"${f}"} with f={a=1} gives {"q":{"a":1}};
                    // unquoted occurrences are replaced after.
                    text = text.replace("\"" + key + "\"", json).replace(key, json);


                } catch (Exception e) {
                    // On a conversion failure the placeholder stays in the text unchanged.
                    Log2.debug(HttpTask.class, "convert bind map value to string failed for " + key);
                }
            } else if (val instanceof List) {
                try {
                    String json = JsonUtils.listToJson((List) val);

                    text = text.replace("\"" + key + "\"", json).replace(key, json);

                } catch (Exception e) {
                    Log2.debug(HttpTask.class, "convert bind list value to string failed for " + key);
                }
            } else {
                // Any other type, including null and Boolean, leaves the placeholder as it is.
                Log2.debug(HttpTask.class, "unsupport bind value type for " + key);
            }
        }

        return text;
    }


    /**
     * 复制一份option map出来使用
     */
    Map<String, Object> options = null;


    /**
     * Merges into this task's own map; null is ignored, and repeated calls accumulate with later
     * values winning per key. The map reaches withOptions and getDefaultCharset.
     */
    public void setOptions(Map<String, Object> options) {
        if (options != null) {
            Log.d(TAG, "[setOptions] options[_maf_no_authorization]=" + options.get("_maf_no_authorization"));
        } else {
            Log.d(TAG, "[setOptions] options is null");
        }

        if (options != null) {
            if (this.options == null) {
                this.options = new HashMap<String, Object>();
            }
            this.options.putAll(options);
        }
    }


    /**
     * 构建HttpRequest，包含所有的您提供的数据
     * @param method
     *            方法
     * @return 请求对象
     */
    protected HttpRequest buildRequest(HttpMethod method) {

        // A null return makes exec return false at once.
        if (method == null) {
            Log2.debug(HttpTask.class, "HTTPMethod can not be null ");
            return null;
        }

        // send uses the method remembered here: GET, or POST once a body is set.
        this.method = method;

        String url = serialize(baseUrl);
        String querystr = this.buildQueryString();
        if (!StringUtils.isEmpty(querystr)) {
            if (!url.contains("?")) {
                url += ("?" + querystr);
            } else {
                url += ("&" + querystr);
            }
        }

        this.url = url;
         /*headers*/
        HttpRequest r = new HttpRequest(url);
        r.withFormat(jsonRequest?BodyFormat.JSON:BodyFormat.FORM);

        r.withOptions(this.options);

        // Bindings are also handed to the request as URI parameters, besides the substitution
        // already done in the URL.
        r.addUriParams(bindings);
        //headers
        for (String key : defaultHeaders.keySet()) {
            r.addHeader(key, defaultHeaders.get(key));
        }

        r.setReadTimeout(this.timeout);
        // Only a POST with a JSON field, a non-empty string body or at least one file gets a body;
        // any exception while applying it makes buildRequest return null.
        try {
            /*
             * 其它请求的body体将被忽略
             */
            if (method == HttpMethod.POST && (bodyJson.length() > 0 || !StringUtils.isEmpty(bodyString) || (files != null && files.size() > 0))
                    ) {
                Log2.error(HttpTask.class, "url:post request ");
                applyBody(r);
            }
        } catch (Exception e) {

            Log2.debug(HttpTask.class, "getHttpRequest " + e.getMessage());
            return null;
        }

        return r;

    }


    /**
     * Uses the request field, so it must run after exec has stored the result of buildRequest.
     */
    protected void applyHeaders() {
        for (String key : defaultHeaders.keySet()) {
            request.addHeader(key, defaultHeaders.get(key));
        }
    }

    /**
     * Reads statusCode from the last exec, so it is false before any exec (-1) and after one that
     * got no server status (0).
     */
    public boolean isSuccess() {
        return this.statusCode >= 200 && this.statusCode < 299;
    }

    /**
     * Set to POST by setPostBody and addPostParams and overwritten by buildRequest; send passes it
     * to exec.
     */
    private HttpMethod method = HttpMethod.GET;


    /**
     * @param request 请求
     */
    private void applyBody(HttpRequest request) throws IOException {
        // Priority is files, then the string body, then the JSON body (its fields as form parameters
        // on a form request). With files, the JSON fields go in through withBody and the string body
        // is not sent. withRawBody takes the raw text that ClientResource sends as the body as it is.
        if (files != null) {
            addMultipartFiles(request);
        } else if (!StringUtils.isEmpty(bodyString)) {
            // Bindings are substituted into the raw body before it is sent.
            String body = serialize(bodyString);
            Log2.error(HttpTask.class, "post body=" + body);
            request.withRawBody(body);
        } else if (bodyJson.length() != 0 && !jsonRequest) {
            // Form fields come straight from bodyJson, without placeholder substitution.
            request.withBody(JsonUtils.parseMap(bodyJson.toString()));
        } else if (bodyJson.length() != 0) {
            // The JSON text goes through serialize, so quoted placeholders can become JSON objects
            // or arrays.
            request.withRawBody(serialize(bodyJson.toString()));
        }
    }

    /**
     * Returns false when failed is set. A non-2xx status or an ApiException is stored in error. The
     * client throws on a non-2xx answer, so its status comes as an ApiException's code: a status
     * the server sent (below 1000, not 0) is kept in statusCode for the cache's branches and does
     * not set failed; any other code sets failed. If the request cannot be built, failed and
     * statusCode keep their earlier values.
     */
    protected boolean exec(HttpMethod method) {

        Log2.warn(this.getClass(), "exec start");

        // Each exec rebuilds the request from the current state, so changes made between sends
        // take effect.
        request = buildRequest(method);
        if (request == null)
            return false;

        //headers
        applyHeaders();
        // Reset before the call, so an ApiException without a server status leaves it at 0.
        statusCode = 0;

        try {
            request.addHeader("Accept", "application/json");
            response = request.executeWithBody(method.getCode());
            statusCode = response.getStatusLine().getStatusCode();

            if (statusCode >= 200 && statusCode < 300) {
                this.failed = false;
            } else {
                //处理错误码
                this.error = buildException(statusCode, null);
                this.failed = true;
            }
        } catch (ApiException e) {
            this.error = e;
            // Example: code 404 gives statusCode 404 and failed false; code 1001 gives statusCode
            // 0 and failed true.
            statusCode = e.getErrorCode().getCode() < 1000 ? e.getErrorCode().getCode() : 0;
            this.failed = statusCode == 0;
            Log2.debug(this.getClass(), "exec end, e=" + e.getMessage());
        }
        Log2.warn(this.getClass(), "exec end");

        // A 404 delivered as an ApiException therefore returns true while isSuccess returns false.
        return !this.failed;

    }


    /**
     * Wraps a status in an ApiException, attaching parsed server error details for the 4xx and 5xx
     * ranges tested below.
     */
    private ApiException buildException(int statusCode, Exception e) {

        ResultCode rc = new ResultCode(statusCode);
        ServerErrorInfo serverErrorInfo = null;
        //json body
        if ((statusCode >= 400 && statusCode < 499) || (statusCode >= 500 && statusCode < 599)) {
            // getResponseString consumes and caches the entity here, so send's later read returns
            // the same text.
            if (response != null && response.getEntity() != null)
                serverErrorInfo = ServerErrorInfo.parse(getResponseString());
        }
        ApiException exception = new ApiException(rc);
        exception.setErrorInfo(serverErrorInfo);
        exception.initCause(e);

        return exception;
    }

    public ApiException getError() {
        return error;
    }

    protected void addMultipartFiles(HttpRequest request) {

        // A fresh random boundary for each request, announced in the Content-Type header.
        String BOUNDARY = "--www.upload.example--" + UUID.randomUUID().toString();


        // 向服务器请求流
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("Content-Type",
                "multipart/form-data;boundary=" + BOUNDARY);

        //参数
        if (bodyJson.length() != 0) {
            request.withBody(bodyJson);
        }

        File file;
        if (files != null) {
            // 发送文件数据
            for (int i = 0; i < files.size(); i++) {

                Object entry = files.get(i);
                String fileName;
                // A Bitmap is first written to a file at a relative path named from the current
                // time, then attached like any other entry; a write failure is only logged and the
                // file is still attached.
                if (entry instanceof Bitmap) {
                    fileName = String.valueOf(System.currentTimeMillis())
                            + ".png";
                    BufferedOutputStream bos;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    file = new File(fileName);

                    try {
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        ((Bitmap) entry).compress(Bitmap.CompressFormat.JPEG,
                                100, bos);

                        bos.flush();
                        bos.close();
                    } catch (FileNotFoundException e) {
                        Log2.debug(this.getClass(), "" + e.getMessage());
                    } catch (IOException e) {
                        Log2.debug(this.getClass(), "" + e.getMessage());
                    }


                } else {
                    // Any other entry is taken as a path through toString, and the part name is
                    // the file's own name.
                    file = new File(entry.toString());
                    fileName = file.getName();

                }

                if (file != null)
                    request.withFile(fileName, file);
            }
        }

    }

    private boolean failed = false;

    public boolean isFailed() {
        return failed;
    }

    /**
     * 获取响应码
     *
     * @return
     */
    public int getStatusCode() {
        return statusCode;
    }


    /**
     * 获取请求的响应数据
     *
     * @return
     */
    public String getResponseString() {
        // The entity is read once; later calls return the cached text until send clears it.
        Log2.warn(getClass(), "getResponseString start");

        if (this.responseString != null)
            return this.responseString;

        // Null before any response has been received.
        if (response == null)
            return null;

        String charset;
        try {
            // The charset comes from the Content-Type header, else the default_decode_charset
            // option, else ISO-8859-1.
            charset = EntityUtils.getContentCharSet(response.getEntity());
            if (StringUtils.isEmpty(charset))
                charset = getDefaultCharset();

            Log2.warn(getClass(), "EntityUtils.getContentCharSet, charset =" + charset);
            this.responseString = EntityUtils.toString(response.getEntity(), charset);
            Log2.warn(HttpTask.class, "EntityUtils.toString, content=" + this.responseString);
        } catch (Exception e) {
            Log2.debug(HttpTask.class, "getResponseString, e=" + e.getMessage());
            // A read failure caches an empty string, so later calls do not retry.
            this.responseString = "";
        }
        Log2.warn(getClass(), "getResponseString end");
        return this.responseString;
    }

    /**
     * 生成请求的唯一标识
     *
     * @return id
     */
    public String computeIdentifier(List<String> ignoreQueryParams,
                                    Map<String, String> extra) {
        // Builds the URL the same way as buildRequest, without storing it.
        String url = serialize(this.baseUrl);

        String querystr = this.buildQueryString();
        if (!StringUtils.isEmpty(querystr)) {
            if (!url.contains("?")) {
                url += ("?" + querystr);
            } else {
                url += ("&" + querystr);
            }
        }

        if (ignoreQueryParams != null) {
            for (String key : ignoreQueryParams) {
                // Each ignored name is used as a regex and its "name=value" text is cut out,
                // leaving the separator: "h?a=1&t=99" with t ignored becomes "h?a=1&".
                Pattern pattern = Pattern.compile(key+"=[^&]*");
                Matcher matcher = pattern.matcher(url);
                while(matcher.find()){
                    url = url.replace(matcher.group(0),"");
                }
            }
        }
        String identifier = url;

        // POST JSON BODY
        if (bodyJson.length() != 0) {
            String[] jsonKeys = new String[bodyJson.length()];
            int i = 0;
            Iterator<String> it = bodyJson.keys();
            while (it.hasNext()) {
                jsonKeys[i++] = it.next();
            }

            // Case-insensitive sorting makes the key independent of field order: {B:2, a:"x"}
            // appends "&a=x&B=2".
            Arrays.sort(jsonKeys, String.CASE_INSENSITIVE_ORDER);
            try {

                for (i = 0; i < jsonKeys.length; ++i) {
                    if (ignoreQueryParams != null
                            && ignoreQueryParams.contains(jsonKeys[i]))
                        continue;
                    if (bodyJson.get(jsonKeys[i]) == null) {
                    } else {
                        identifier += ("&" + jsonKeys[i] + "=" + serialize(bodyJson
                                .get(jsonKeys[i])));
                    }
                }

            } catch (JSONException e) {
                Log2.debug(HttpTask.class, "uniqueIdentifier encounter json error: " + e.getMessage());
            }
        }
        // STRING BODY
        if (!StringUtils.isEmpty(bodyString)) {

            identifier += ("&" + serialize(bodyString));
        }

        // EXTRA
        if (extra != null && extra.size() > 0) {
            // Extras are sorted the same way, and null values or ignored names are skipped.
            String[] keys = extra.keySet().toArray(new String[]{});

            Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < keys.length; ++i) {
                if (ignoreQueryParams != null
                        && ignoreQueryParams.contains(keys[i]))
                    continue;
                if (extra.get(keys[i]) == null) {
                } else {
                    identifier += ("&" + keys[i] + "=" + extra.get(keys[i]));
                }
            }
        }

        Log2.warn(HttpTask.class, "uniqueIdentifier:" + identifier);

        // The MD5 hex of the whole string, taken as bytes in the platform default charset, is the
        // identifier, so any change in URL, body or extras gives a different key.
        return StringUtils.md5Hex(identifier.getBytes());

    }


    public Map<String, Object> getResultMap() {
        return this.getCache().toMap();
    }

    public List<Object> getResultList() {
        return getCache().toList();
    }

    /**
     * Parsed view of responseString, built on the first getCache and cleared by send.
     */
    private JsonDocument cache = null;

    public JsonDocument getCache() {
        if (cache == null)
            cache = new JsonDocument(this.getResponseString());
        return cache;
    }

    /**
     * 同步获取数据
     */
    public boolean send() {
        //发送前刷新数据
        responseString = null;
        // Both caches are cleared so reads after send reflect this request, not the previous one.
        cache = null;
        String uri = this.baseUrl;
        long begin = System.currentTimeMillis();
        Log2.warn(this.getClass(), "handleRequest start, uri=" + uri);
        // exec's result is not used; send's result comes from statusCode through isSuccess.
        this.exec(method);
        // The body is read here, so the logged time includes reading it and later reads hit the
        // cache.
        this.getResponseString();
        long spend = System.currentTimeMillis() - begin;
        Log2.warn(this.getClass(), "handleRequest end, time=" + spend + "ms, uri=" + uri);
        return this.isSuccess();
    }


    /**
     * Switching to POST matters because buildRequest attaches a body only for POST.
     */
    public void setPostBody(String val) {
        this.bodyString = val;
        this.method = HttpMethod.POST;
    }

    /**
     * @param key 关键字
     * @throws JSONException
     */
    public void addParam(String key, String val) throws JSONException {
        // A later value for the same key replaces the earlier one; values are substituted and
        // encoded only when a URL is built.
        if (this.queryParams == null)
            this.queryParams = new HashMap<String, String>();

        this.queryParams.put(key, val);
    }

    private String buildQueryString() {

        if (this.queryParams == null || this.queryParams.size() == 0)
            return "";

        Object val;
        String part = "";
        String querystr = "";
        for (String key : this.queryParams.keySet()) {
            val = this.queryParams.get(key);
            // Key and substituted value are percent-encoded and joined by '&' in HashMap iteration
            // order: {q="a b"} gives "q=a%20b".
            part = Uri.encode(key, "UTF-8") + "="
                    + Uri.encode(this.serialize(val), "UTF-8");
            if (StringUtils.isEmpty(part))
                continue;
            if (StringUtils.isEmpty(querystr))
                querystr += part;
            else
                querystr += "&" + part;

        }
        return querystr;
    }


    /**
     * <p/>
     * 该方法只支持键值对类型的map
     * <p/>
     * {number:1,str:"2",date:2000}
     */
    public void addPostParams(Map<String, Object> info) throws JSONException {
        JSONObject js = null;
        try {
            // A Jackson conversion failure is rethrown as JSONException before bodyJson or method
            // changes.
            js = JsonUtils.mapToJsonObject(info);
        } catch (JsonProcessingException e) {
            Log2.debug(TAG, "addPostDictionary addPostDictionary : " + e.getMessage());
           throw new JSONException(e.getMessage());
        }
        // Fields are merged into bodyJson, so repeated calls accumulate and later values overwrite
        // same-named fields.
        Iterator<String> it = js.keys();
        while (it.hasNext()) {
            String key = it.next();
            bodyJson.put(key, js.get(key));
        }
        this.method = HttpMethod.POST;
    }




    /**
     * Any option value is turned into text with String.valueOf.
     */
    private String getDefaultCharset()
    {
        if (this.options != null) {
            Object o = options.get("default_decode_charset");
            if (o != null)
                return String.valueOf(o);
        }
        return "ISO-8859-1";
    }
}
