package com.jalvidor.base.base;

import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.net.BigDataObserver;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.util.GsonUtil;

/**
 * 应用的Application
 */
public class ElnApplication extends BaseApplication {

    @Override
    protected void postInit() {
        super.postInit();
        appRuntime = new AppRuntime2();
        // 埋点配置: 启动页取到后存起来, MaidianHelper 从这里读
        appRuntime.registerCallback(new BigDataObserver() {
            @Override
            public void onBigDataResult(boolean success, ApiResponse<MaidianConfig> result) {
                AppPreferences.getInstance().putGlobalString("maidianhelper_configinfo", GsonUtil.fromObject2Json(result.data)).commit();
            }
        });
    }
}
