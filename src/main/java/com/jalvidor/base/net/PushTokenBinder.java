/*
 * Binds the push device token to the logged-in account. bind hands the stored alias to
 * PushAliasHelper, posts the token to pushUrl, and records the outcome in the global is_alias_bind
 * preference. When no user is logged in, it sends nothing and returns null.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.common.util.PushAliasHelper;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.lib.log.FLog;
import com.nd.sdp.android.im.push.binder.TokenBinder;
import com.nd.sdp.android.im.push.dao.BindByUcTokenReq;
import com.nd.sdp.android.im.push.dao.BindByUcTokenResp;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 推送设备 token 绑定到当前登录的账号(请求带登录票据, ServerUrls.pushUrl 下), 登录时存的 alias 交给推送模块:
 * 未登录时不绑定; 绑定成功记下 is_alias_bind, 退出登录时清掉
 */
public class PushTokenBinder extends TokenBinder<Call<BindByUcTokenResp>, Void> {

    interface PushApi {
        @POST("alias/bind")
        Call<BindByUcTokenResp> bindByUcToken(@Body BindByUcTokenReq req);
    }

    @Override
    public Call<BindByUcTokenResp> bind(String token) {
        // A null return means no request was made, so callers of bind must handle a null Call.
        if (!ElnAppRuntime.isLoggedIn()) {
            return null;
        }
        // The alias is set before the request, so it is applied even if the binding later fails.
        PushAliasHelper.setAlias(AppPreferences.getInstance().getGlobalStringOrEmpty("alias"));
        BindByUcTokenReq req = new BindByUcTokenReq();
        req.device_token = token;
        Call<BindByUcTokenResp> call = RetrofitFactory.create(ServerUrls.pushUrl).create(PushApi.class).bindByUcToken(req);
        call.enqueue(new ApiCallback<BindByUcTokenResp>(false) {
            @Override
            public void onSuccess(Call<BindByUcTokenResp> call, Response<BindByUcTokenResp> response, int httpCode) {
                // An empty body and a body whose isSuccess is false both store false, so an
                // earlier true is overwritten.
                boolean bound = response.body() != null && response.body().isSuccess();
                AppPreferences.getInstance().putGlobalBoolean("is_alias_bind", bound).commit();
            }

            @Override
            public void onFailure(Call<BindByUcTokenResp> call, Throwable t, Response<BindByUcTokenResp> errResponse, int httpCode) {
                // A failed request leaves is_alias_bind as it was.
                FLog.d("PushTokenBinder", "bind failed: " + httpCode);
            }
        });
        return call;
    }
}
