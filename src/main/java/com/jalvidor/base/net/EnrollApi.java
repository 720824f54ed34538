/*
 * Retrofit paths relative to the training base URL. Each method returns a Call that the caller
 * must enqueue.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.common.entity.CertificateList;
import com.jalvidor.base.common.entity.EnrollListResult;
import com.jalvidor.base.common.entity.RankingConfig;
import com.jalvidor.base.ui.entity.ExpireConfirmEntity;
import com.jalvidor.base.ui.entity.TaskDetailEn;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 培训接口(ServerUrls.trainingUrl 下): 报名列表, 培训计划详情
 */
public interface EnrollApi {

    /**
     * type: wait(待报名), aready(已报名); keyword 为 null 时不发送
     */
    @GET("enroll/{type}")
    Call<EnrollListResult> getEnrollList(@Path("type") String type, @Query("keyword") String keyword);

    /**
     * The id is inserted as a path segment.
     */
    @GET("plans/{id}")
    Call<TaskDetailEn> getTaskDetail(@Path("id") String id);

    /**
     * The long plan id is written into the path as decimal text.
     */
    @GET("plans/{id}/certificates")
    Call<CertificateList> getPlanCert(@Path("id") long planId);

    @GET("ranking/config")
    Call<RankingConfig> getRankingConfig();

    /**
     * The map is sent as a JSON body through the Gson converter.
     */
    @POST("plans/{id}/expire_confirm")
    Call<ExpireConfirmEntity> expireConfirm(@Path("id") long planId, @Body Map<String, Object> params);
}
