/*
 * Reports data-point events to the dataPointUrl server. sendMaidian packs its arguments and the
 * stored tenantId into one JSON map and enqueues it without waiting. Success is ignored and
 * failure is only logged, so callers get no result back.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.lib.core.BusinessManager;
import com.jalvidor.lib.log.FLog;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 埋点上报(ServerUrls.dataPointUrl)
 */
public class MaidianManager extends BusinessManager {

    interface MaidianApi {
        @POST("maidian")
        Call<Void> send(@Body Map<String, Object> params);
    }

    /**
     * Built once when the manager is created, so later changes to ServerUrls.dataPointUrl do not
     * reach this instance.
     */
    private MaidianApi api = RetrofitFactory.create(ServerUrls.dataPointUrl).create(MaidianApi.class);

    public void sendMaidian(int maidianType, String event, int usedTime, String exceedTime, String extraMessage) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", maidianType);
        params.put("event", event);
        params.put("used_time", usedTime);
        params.put("exceed_time", exceedTime);
        params.put("extra_message", extraMessage);
        // Read at send time, so each event carries whichever tenant id is stored when it is
        // reported.
        params.put("tenant_id", AppPreferences.getInstance().getGlobalStringOrEmpty("tenantId"));
        api.send(params).enqueue(new ApiCallback<Void>(false) {
            @Override
            public void onSuccess(Call<Void> call, Response<Void> response, int httpCode) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t, Response<Void> errResponse, int httpCode) {
                FLog.e("MaidianManager", t, "send failed: " + httpCode);
            }
        });
    }
}
