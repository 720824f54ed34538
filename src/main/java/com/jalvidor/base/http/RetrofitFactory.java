/*
 * Builds a Retrofit for a base URL with an OkHttp interceptor that stamps app headers on every
 * request, and it delivers callbacks on the main thread. Each create call makes its own client and
 * Retrofit. Values are read per request, so a new ticket saved after login applies to later calls.
 */
package com.jalvidor.base.http;

import android.os.Handler;
import android.os.Looper;

import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 接口的 Retrofit: 每个请求带上应用的请求头(登录票据、租户), 回调在主线程
 */
public class RetrofitFactory {

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Retrofit create(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // header() replaces any header of the same name already on the request. An unset
                // ticket or tenant is sent as an empty string.
                Request request = chain.request().newBuilder()
                        .header(ServerUrls.getUserAgentKey(), ServerUrls.getClientAgent())
                        .header(ServerUrls.getRefererKey(), ServerUrls.getEUrl())
                        .header("ticket", AppPreferences.getInstance().getGlobalStringOrEmpty("ticket"))
                        .header("tenantId", AppPreferences.getInstance().getGlobalStringOrEmpty("tenantId"))
                        .build();
                return chain.proceed(request);
            }
        }).build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting to the main handler means ApiCallback methods, and the observers
                        // they notify, run on the UI thread.
                        mainHandler.post(command);
                    }
                })
                .build();
    }
}
