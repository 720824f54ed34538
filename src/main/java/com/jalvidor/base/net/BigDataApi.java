package com.jalvidor.base.net;

import com.jalvidor.base.ui.entity.MaidianConfig;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 大数据配置文件
 */
public interface BigDataApi {
    /**
     * 大数据埋点的地址和上报参数
     */
    @GET("static/warmart/bigdata.info")
    Call<MaidianConfig> fetchBigDataInfo();

}
