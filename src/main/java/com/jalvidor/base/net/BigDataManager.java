/*
 * Requests the big-data tracking configuration from ServerUrls.bigDataUrl and publishes the
 * outcome to observers under the tag "static/warmart/bigdata.info", the tag BigDataObserver
 * filters on. On success the parsed body goes into the data field of a fresh ApiResponse.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.core.BusinessManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 大数据接口
 */
public class BigDataManager extends BusinessManager {

    /**
     * Retrofit is built per instance on the big-data base URL, and the relative path in BigDataApi
     * resolves against it.
     */
    private Retrofit retrofit = RetrofitFactory.create(ServerUrls.bigDataUrl);
    private BigDataApi api = retrofit.create(BigDataApi.class);

    public BigDataManager(ElnAppRuntime runtime) {
    }

    public void fetchBigData() {
        final ApiResponse<MaidianConfig> result = new ApiResponse<>();
        api.fetchBigDataInfo().enqueue(new ApiCallback<MaidianConfig>(false) {
            @Override
            public void onSuccess(Call<MaidianConfig> call, Response<MaidianConfig> response,int i) {
                // The body may be null, but the wrapper is still sent, so receivers must check
                // result.data rather than the ApiResponse itself.
                result.data = response.body();
                notifyObserver(true, "static/warmart/bigdata.info", result);
            }

            @Override
            public void onFailure(Call<MaidianConfig> call, Throwable throwable,Response<MaidianConfig> response,int i) {
                // A failure sends NULL, which BigDataObserver drops.
                notifyObserver(false,"static/warmart/bigdata.info",BusinessManager.NULL);
            }
        });
    }
}
