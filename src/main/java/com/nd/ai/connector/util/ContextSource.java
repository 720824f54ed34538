/*
 * Builds MAC authorization headers for AI service calls and manages the tokens behind them.
 * getAuthorization first uses the account SDK session, then a token cached in the private
 * "ai_info" preferences under "ai_mac_token" plus the token URL, and last a fresh login.
 * getDefaultAuthorization skips the account SDK and uses the "ai_mac_token_def" cache and a login
 * with fixed names. A login posts a name, the md5Hex of the password and an org name, then stores
 * the returned key, token and expiry. Each header signs a random nonce with HMAC-SHA256.
 * getServerTimeMillis fetches the server clock, which callers can pass as the time argument.
 */
package com.nd.ai.connector.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nd.ai.connector.AiEnvironment;
import com.nd.smartcan.accountclient.AccountManager;
import com.nd.smartcan.accountclient.core.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class ContextSource {

    /**
     * Set by the first getPrefs call; later calls reuse it whatever context they pass.
     */
    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("ai_info", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    /**
     * Stores the session as JSON with accessToken, expiresAt and macKey, the names loadToken
     * parses back into a Session; commit writes synchronously before the login method returns.
     */
    private static void saveMacToken(Context context, Session session, String org) {
        if (!AppContextProvider.isAvailable()) {
            return;
        }
        if (context == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("accessToken", session.getAccessToken());
        json.put("expiresAt", session.getExpiresAt());
        json.put("macKey", session.getMacKey());

        SharedPreferences sp = getPrefs(context);
        sp.edit().putString("ai_mac_token" + org, json.toJSONString()).commit();
    }

    /**
     * Returns null when the platform context is unavailable or no session can be obtained;
     * otherwise a header of the form MAC id="<access token>",nonce="<nonce>",mac="<signature>".
     */
    public static String getAuthorization(Context context, String uri, String method, String url,
                                          long time) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        Session session = fetchLoginToken(context);
        if (session == null) {
            return null;
        }
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        long timestamp = System.currentTimeMillis();
        // 传入的时间无效时使用本地时钟
        long t = time <= 0 ? timestamp : time;
        // The nonce is the millisecond time, a colon and eight random characters, so t = 1000
        // gives something like "1000:k3x9a0qz"; the same string is both signed and sent.
        String nonce = String.format(Locale.getDefault(), "%d:%s", t, randomString(8));
        // The uri argument fills the last, host position of the signed text, after method and url.
        String mac = hmacSha256(session.getMacKey(), nonce, method, url, uri);
        StringBuilder sb = new StringBuilder();
        sb.append("MAC id=\"").append(session.getAccessToken()).append("\",");
        sb.append("nonce=\"").append(nonce).append("\",");
        sb.append("mac=\"").append(mac).append("\"");
        return sb.toString();
    }

    /**
     * Same header layout as getAuthorization, but the session always comes from fetchMacToken,
     * never from the signed-in account.
     */
    public static String getDefaultAuthorization(Context context, String uri, String method, String url,
                                                 long time) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        Session session = fetchMacToken(context);
        if (session == null) {
            return null;
        }
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        long timestamp = System.currentTimeMillis();
        // 传入的时间无效时使用本地时钟
        long t = time <= 0 ? timestamp : time;
        String nonce = String.format(Locale.getDefault(), "%d:%s", t, randomString(8));
        String mac = hmacSha256(session.getMacKey(), nonce, method, url, uri);
        StringBuilder sb = new StringBuilder();
        sb.append("MAC id=\"").append(session.getAccessToken()).append("\",");
        sb.append("nonce=\"").append(nonce).append("\",");
        sb.append("mac=\"").append(mac).append("\"");
        return sb.toString();
    }


    private static void saveDefaultMacToken(Context context, Session session, String org) {
        if (!AppContextProvider.isAvailable()) {
            return;
        }
        if (context == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("accessToken", session.getAccessToken());
        json.put("expiresAt", session.getExpiresAt());
        json.put("macKey", session.getMacKey());

        SharedPreferences sp = getPrefs(context);
        sp.edit().putString("ai_mac_token_def" + org, json.toJSONString()).commit();
    }

    /**
     * Returns the cached default token if isExpired accepts it. Otherwise it logs in on the
     * calling thread with fixed login and org names and the configured password, then caches and
     * returns the result. Returns null on an IOException or when the reply lacks mac_key or
     * access_token.
     */
    public static Session fetchMacToken(Context context) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        String url = AiEnvironment.getTokenUrl();
        // The token URL doubles as the cache key suffix, so a different token URL reads and writes
        // a separate entry.
        Session session = loadDefaultToken(url, context);
        if (session != null) {
            return session;
        }

        Headers headers = new Headers.Builder().set("Accept", "application/json").set("Content-Type",
                "application/json").build();
        MediaType mediaType = MediaType.parse("application/json");
        String username = "user@mail.example";
        String password = AiEnvironment.getPassword();
        String org_name = "org_esp_app_prod";
        JSONObject json = new JSONObject();
        json.put("login_name", username);
        json.put("password", md5Hex(password));
        json.put("org_name", org_name);
        RequestBody body = RequestBody.create(mediaType, json.toString());
        Request request = new Request.Builder().url(url).headers(headers).post(body).build();
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Log.i("UcUtils", "AI SDK 获取token URL：" + url);
        Log.i("UcUtils", "AI SDK 获取token 请求头：" + headers.toString());
        Log.i("UcUtils", "AI SDK 获取token 请求体：login_name=" + username + ", org_name=" + org_name);
        try {
            // execute blocks until the server answers.
            Response response = httpClient.newCall(request).execute();
            // The body is read fully before close, since closing the response releases it.
            String result = response.body().string();
            response.close();
            Log.i("UcUtils", "getMacTokenFunc response received");
            JSONObject resultJson = JSON.parseObject(result);
            if (resultJson.containsKey("mac_key") && resultJson.containsKey("access_token")) {
                Session newSession = new Session();
                newSession.setMacKey(resultJson.getString("mac_key"));
                newSession.setAccessToken(resultJson.getString("access_token"));
                // An expires_at that parseExpireTime cannot parse leaves the expiry null.
                newSession.setExpiresAt(parseExpireTime(resultJson.getString("expires_at")));
                saveDefaultMacToken(context, newSession, url);
                return newSession;
            } else {
                Log.e("UcUtils", "获取token请求失败 json:" + resultJson);
            }
        } catch (IOException e) {
            Log.e("UcUtils", "AI SDK 获取token请求失败", e);
        }

        return null;
    }

    /**
     * Reads the session saved by saveMacToken for this key; a missing or empty entry, or one
     * isExpired rejects, gives null so the caller logs in again.
     */
    private static Session loadToken(String org, Context context) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        String token = null;

        if (context != null) {
            SharedPreferences sp = getPrefs(context);
            token = sp.getString("ai_mac_token" + org, null);
        }
        if (!TextUtils.isEmpty(token)) {
            Session result = JSON.parseObject(token, Session.class);
            if (!isExpired(result)) {
                return result;
            }
        }
        return null;
    }

    private static Session loadDefaultToken(String org, Context context) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        String token = null;

        if (context != null) {
            SharedPreferences sp = getPrefs(context);
            token = sp.getString("ai_mac_token_def" + org, null);
        }
        if (!TextUtils.isEmpty(token)) {
            Session result = JSON.parseObject(token, Session.class);
            if (!isExpired(result)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Treats a token as expired one day before its stated expiry. Example: an expiry at 12:00 on
     * the 10th moves back to 12:00 on the 9th, and from then on true is returned. When the
     * platform context is unavailable the answer is false.
     */
    private static boolean isExpired(Session session) {
        if (!AppContextProvider.isAvailable()) {
            return false;
        }
        Date expiresAt = session.getExpiresAt();
        Calendar now = Calendar.getInstance();
        now.setTime(expiresAt);
        now.add(Calendar.DAY_OF_YEAR, -1);
        Date date = new Date();
        if (date.after(now.getTime())) {
            //过期了
            return true;
        }
        return false;
    }

    /**
     * Returns the signed-in account's credentials, or null when the account SDK call throws.
     */
    private static Session getSdkToken() {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        try {
            return AccountManager.getInstance().getSession().getCredentials();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lookup order is the account SDK session, then the cached login token, then a blocking login
     * with the configured username, password and client id as org name. A successful login is
     * cached under the token URL; any failure returns null.
     */
    private static Session fetchLoginToken(Context context) {
        if (!AppContextProvider.isAvailable()) {
            return null;
        }
        Session session = getSdkToken();
        if (session != null) {
            return session;
        }

        String url = AiEnvironment.getTokenUrl();
        session = loadToken(url, context);
        if (session != null) {
            return session;
        }

        Headers headers = new Headers.Builder().set("Accept", "application/json").set("Content-Type",
                "application/json").build();
        MediaType mediaType = MediaType.parse("application/json");
        String username = AiEnvironment.getUsername();
        String password = AiEnvironment.getPassword();
        String org_name = AiEnvironment.getClientId();
        JSONObject json = new JSONObject();
        json.put("login_name", username);
        json.put("password", md5Hex(password));
        json.put("org_name", org_name);
        RequestBody body = RequestBody.create(mediaType, json.toString());
        Request request = new Request.Builder().url(url).headers(headers).post(body).build();
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Log.i("UcUtils", "AI SDK 获取token URL：" + url);
        Log.i("UcUtils", "AI SDK 获取token 请求头：" + headers.toString());
        Log.i("UcUtils", "AI SDK 获取token 请求体：login_name=" + username + ", org_name=" + org_name);
        try {
            Response response = httpClient.newCall(request).execute();
            String result = response.body().string();
            response.close();
            Log.i("UcUtils", "getMacTokenFunc response received");
            JSONObject resultJson = JSON.parseObject(result);
            if (resultJson.containsKey("mac_key") && resultJson.containsKey("access_token")) {
                session = new Session();
                session.setMacKey(resultJson.getString("mac_key"));
                session.setAccessToken(resultJson.getString("access_token"));
                session.setExpiresAt(parseExpireTime(resultJson.getString("expires_at")));
                saveMacToken(context, session, url);
                return session;
            } else {
                Log.e("UcUtils", "获取token请求失败 json:" + resultJson);
            }
        } catch (IOException e) {
            Log.e("UcUtils", "AI SDK 获取token请求失败", e);
        }
        return null;
    }

    private static Date parseExpireTime(String timeString) {
        // The pattern needs milliseconds and a numeric zone offset such as +0800 after the time;
        // any other shape logs the ParseException and returns null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * MD5加密算法，计算字符串的MD5值
     *
     * @param source 文本
     * @return MD5
     */
    public static String md5Hex(String source) {
        char hex[] = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };
        byte[] mask = "PASSWORD_SALT".getBytes();
        byte[] sourceBytes = source.getBytes();
        // The buffer holds the source bytes (platform default charset), four fixed bytes, then the
        // mask bytes; the MD5 of the whole is written as 32 lowercase hex digits.
        byte[] sources = new byte[sourceBytes.length + 4 + mask.length];
        int p = 0;
        for (int i = 0; i < sourceBytes.length; i++) {
            sources[p++] = sourceBytes[i];
        }
        sources[p++] = (byte) 163;
        sources[p++] = (byte) 172;
        sources[p++] = (byte) 161;
        sources[p++] = (byte) 163;
        for (byte m : mask) {
            sources[p++] = m;
        }
        String result;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sources);
            byte[] temp = md5.digest();
            char[] str = new char[temp.length * 2];
            int k = 0;
            for (byte byte0 : temp) {
                // byte0 is sign-extended to int, but >>> 4 followed by & 0xf still gives the high
                // nibble: 0xAB (-85) yields 0xA then 0xB, written "ab".
                str[k++] = hex[byte0 >>> 4 & 0xf];
                str[k++] = hex[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            // A digest failure gives an empty string rather than an exception.
            return "";
        }
        return result;
    }

    /**
     * Picks len characters from the 36 lowercase letters and digits with SecureRandom; len 0 gives
     * an empty string.
     */
    private static String randomString(int len) {
        String charString = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++) {
            int number = random.nextInt(charString.length());
            sb.append(charString.charAt(number));
        }

        return sb.toString();
    }

    /**
     * Signs nonce, method, url and host, each followed by a newline, using the MAC key as a UTF-8
     * HMAC-SHA256 key; returns the Base64 digest, or null if the algorithm, key or encoding is
     * rejected.
     */
    private static String hmacSha256(String secretKey, String nonce, String method, String url,
                                     String host) {
        StringBuilder sp = new StringBuilder();
        sp.append(nonce).append("\n");
        sp.append(method).append("\n");
        sp.append(url).append("\n");
        sp.append(host).append("\n");

        String base = sp.toString();

        String macstr = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] secretByte = secretKey.getBytes("UTF-8");
            byte[] dataByte = base.getBytes("UTF-8");
            SecretKey secret = new SecretKeySpec(secretByte, "HmacSHA256");
            mac.init(secret);
            byte[] doFinal = mac.doFinal(dataByte);
            // Base64.DEFAULT adds a trailing line break, so newlines are stripped to keep the
            // 44-character digest of 32 bytes on one header line.
            macstr = Base64.encodeToString(doFinal, Base64.DEFAULT);
            macstr = macstr.replaceAll("\n", "");
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return macstr;
    }

    /**
     * Retrofit interface whose relative path resolves against AiEnvironment.apiBaseUrl.
     */
    static interface ServerTimeApi {
        @GET("v0.93/server/time")
        Observable<Map> getServerTime();
    }

    /**
     * 获取服务器时间（毫秒），失败时返回 -1
     */
    public static Observable<Long> getServerTimeMillis() {
        // Each call builds its own client with five-second connect, read and write timeouts; the
        // request runs only when the Observable is subscribed.
        OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder().client(httpClient).baseUrl(AiEnvironment.apiBaseUrl).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        ServerTimeApi serverTimeApi = retrofit.create(ServerTimeApi.class);
        Observable<Map> mapObservable = serverTimeApi.getServerTime();
        return mapObservable.flatMap(new Function() {
            @Override
            public Object apply(Object rawData) throws Exception {
                // The raw Function from flatMap receives the response map, and toMillis turns it
                // into a one-item Observable.
                return toMillis((Map) rawData);
            }

            public ObservableSource<Long> toMillis(Map rawData) throws Exception {
                if (rawData != null) {
                    try {
                        Object msFormat = rawData.get("ms_format");
                        // Gson reads JSON numbers in a raw Map as Double, so the value goes
                        // through Number; a missing or non-numeric ms_format throws here and falls
                        // through to -1.
                        long result = ((Number) msFormat).longValue();
                        return Observable.just(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // -1 covers only a response map without a usable value; a failed HTTP call reaches
                // subscribers as an error instead.
                return Observable.just(-1L);

            }
        });
    }
}
