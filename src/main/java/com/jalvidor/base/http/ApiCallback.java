/*
 * Adapts Retrofit's two callbacks into a single success path and a single failure path, each with
 * an HTTP code. Non-2xx responses also go to onFailure. A 401 can additionally notify the message
 * manager that the session is invalid.
 */
package com.jalvidor.base.http;

import com.jalvidor.base.common.util.SessionInfo;
import com.jalvidor.base.net.MessageManager;
import com.jalvidor.lib.base.BaseApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 接口回调: 2xx 走 onSuccess, 其余走 onFailure(网络错误时 errResponse 为 null, httpCode 为 -1).
 * checkSession 为 true 时, 401(票据已失效, 如在别处登录)还会通知会话被踢
 */
public abstract class ApiCallback<T> implements Callback<T> {

    private final boolean checkSession;

    public ApiCallback() {
        this(true);
    }

    public ApiCallback(boolean checkSession) {
        this.checkSession = checkSession;
    }

    public abstract void onSuccess(Call<T> call, Response<T> response, int httpCode);

    public abstract void onFailure(Call<T> call, Throwable t, Response<T> errResponse, int httpCode);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Retrofit counts 200 to 299 as successful. For example, 204 goes to onSuccess with a
        // possibly null body.
        if (response.isSuccessful()) {
            onSuccess(call, response, response.code());
            return;
        }
        // The subclass failure handler always runs before any session notice, for example on a 404
        // or a 500.
        onFailure(call, null, response, response.code());
        if (checkSession && response.code() == 401) {
            // Id 1 is created as MessageManager by ElnAppRuntime, so this cast depends on that
            // mapping.
            MessageManager messageManager = (MessageManager) BaseApplication.getInstance().getAppRuntime().getManager(1);
            messageManager.onSessionInvalid(new SessionInfo());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A transport error has no response, so the code is -1.
        onFailure(call, t, null, -1);
    }
}
