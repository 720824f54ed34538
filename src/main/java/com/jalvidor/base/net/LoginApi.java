/*
 * Retrofit declarations for the account endpoints: sending a dynamic code, logging in, resetting a
 * password by phone, changing a password and logging out. Each returns a Call that the caller must
 * enqueue or execute.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.common.entity.LoginInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 账号接口(ServerUrls.accountUrl 下)
 */
public interface LoginApi {

    @POST("getDynamicCode")
    Call<Void> sendDynamicCode(@Body Map<String, String> params);

    /**
     * The caller builds the JSON body as a map, and the response body is parsed into LoginInfo.
     */
    @POST("certification/center/login")
    Call<LoginInfo> login(@Body Map<String, Object> params);

    /**
     * mobilePre 为 null 时不发送
     */
    @FormUrlEncoded
    @POST("findPwdByMobile")
    Call<Map<String, String>> resetPassword(@Field("tenant_code") String tenantCode, @Field("mobile_phone") String mobile,
                                            @Field("valid_code") String code, @Field("mobile_pre") String mobilePre);

    @POST("account/changePassByBindedPhone")
    Call<Void> changePassword(@Body Map<String, String> params);

    @POST("certification/center/logout")
    Call<Void> logout();
}
