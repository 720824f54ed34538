/*
 * Retrofit declaration that posts a list of home messages to be marked as read on the server.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.ui.home.entity.HomeMessageEn;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 消息中心接口(ServerUrls.trainingUrl 下)
 */
public interface MessageApi {

    @POST("message/read")
    Call<Void> markRead(@Body List<HomeMessageEn> messages);
}
