/*
 * Issues the training API calls and turns each reply into a tagged notifyObserver call that
 * EnrollListCallback dispatches. Callbacks run on the main thread through RetrofitFactory. A 401
 * also triggers the session notice in ApiCallback.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.entity.CertificateList;
import com.jalvidor.base.common.entity.EnrollListResult;
import com.jalvidor.base.common.entity.RankingConfig;
import com.jalvidor.base.common.entity.ServerMessage;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.base.ui.entity.ExpireConfirmEntity;
import com.jalvidor.base.ui.entity.TaskDetailEn;
import com.jalvidor.lib.core.BusinessManager;
import com.jalvidor.lib.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 报名和培训计划(manager 3): 结果经 EnrollListCallback 交给界面
 */
public class EnrollManager extends BusinessManager {

    /**
     * Each manager instance builds its own Retrofit client for the training URL.
     */
    private EnrollApi api = RetrofitFactory.create(ServerUrls.trainingUrl).create(EnrollApi.class);

    /**
     * type: wait(待报名) 或 aready(已报名); 失败时结果为 null
     */
    public void getEnrollList(String type, String keyword) {
        // The tag is built from the type, so it matches the callback only for "wait" or "aready".
        final String tag = "enroll/" + type;
        api.getEnrollList(type, keyword).enqueue(new ApiCallback<EnrollListResult>() {
            @Override
            public void onSuccess(Call<EnrollListResult> call, Response<EnrollListResult> response, int httpCode) {
                // The body may be null on a 2xx reply with no content.
                notifyObserver(true, tag, response.body());
            }

            @Override
            public void onFailure(Call<EnrollListResult> call, Throwable t, Response<EnrollListResult> errResponse, int httpCode) {
                notifyObserver(false, tag, null);
            }
        });
    }

    public void getTaskDetail(final String id) {
        api.getTaskDetail(id).enqueue(new ApiCallback<TaskDetailEn>() {
            @Override
            public void onSuccess(Call<TaskDetailEn> call, Response<TaskDetailEn> response, int httpCode) {
                // The refresh flag is always true here, on both success and failure.
                notifyObserver(true, "plans/detail", new Object[]{response.body(), id, true});
            }

            @Override
            public void onFailure(Call<TaskDetailEn> call, Throwable t, Response<TaskDetailEn> errResponse, int httpCode) {
                ServerMessage message = null;
                try {
                    // On a network error errResponse is null. The resulting exception is caught,
                    // so the message stays null, as it also does for an unparsable body.
                    message = GsonUtil.fromJson(errResponse.errorBody().string(), ServerMessage.class);
                } catch (Exception e) {
                    // no readable error body
                }
                notifyObserver(false, "plans/detail", new Object[]{message, id, true});
            }
        });
    }

    /**
     * A listener can use extra to match the result to a plan when several requests are in flight.
     */
    public void getPlanCert(long planId) {
        final ApiResponse<CertificateList> result = new ApiResponse<>();
        // Set before the request, so extra holds the plan id on both success and failure.
        result.extra = planId; // 证书属于哪个计划
        api.getPlanCert(planId).enqueue(new ApiCallback<CertificateList>() {
            @Override
            public void onSuccess(Call<CertificateList> call, Response<CertificateList> response, int httpCode) {
                result.data = response.body();
                notifyObserver(true, "plans/certificates", result);
            }

            @Override
            public void onFailure(Call<CertificateList> call, Throwable t, Response<CertificateList> errResponse, int httpCode) {
                // On failure data stays null but extra is still set.
                notifyObserver(false, "plans/certificates", result);
            }
        });
    }

    /**
     * Success delivers the RankingConfig body. Failure delivers null.
     */
    public void getTaskRankingConfig() {
        api.getRankingConfig().enqueue(new ApiCallback<RankingConfig>() {
            @Override
            public void onSuccess(Call<RankingConfig> call, Response<RankingConfig> response, int httpCode) {
                notifyObserver(true, "ranking/config", response.body());
            }

            @Override
            public void onFailure(Call<RankingConfig> call, Throwable t, Response<RankingConfig> errResponse, int httpCode) {
                notifyObserver(false, "ranking/config", null);
            }
        });
    }

    /**
     * 确认已知晓任务过期(from: course, quiz, solution, survey); 成功时结果的 data 为 ExpireConfirmEntity
     */
    public void expireConfirm(long planId, long sourceId, String from, long taskId) {
        // Body keys are task_id, source_id and from. The plan id goes in the path.
        Map<String, Object> params = new HashMap<>();
        params.put("task_id", taskId);
        params.put("source_id", sourceId);
        params.put("from", from);
        // extra is left at 0 here. Only data changes, and only on success.
        final ApiResponse<ExpireConfirmEntity> result = new ApiResponse<>();
        api.expireConfirm(planId, params).enqueue(new ApiCallback<ExpireConfirmEntity>() {
            @Override
            public void onSuccess(Call<ExpireConfirmEntity> call, Response<ExpireConfirmEntity> response, int httpCode) {
                result.data = response.body();
                notifyObserver(true, "plans/expire_confirm", result);
            }

            @Override
            public void onFailure(Call<ExpireConfirmEntity> call, Throwable t, Response<ExpireConfirmEntity> errResponse, int httpCode) {
                // The same non-null wrapper is sent with data null, so the listener checks isOk
                // rather than null.
                notifyObserver(false, "plans/expire_confirm", result);
            }
        });
    }
}
