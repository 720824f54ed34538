package com.jalvidor.base.base;

import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.net.BigDataObserver;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.log.FLog;
import com.jalvidor.lib.util.GsonUtil;
import com.torsavio.smartbaseutils.net.network.NetworkEvents;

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
        // 网络变化事件: 连接、外网可达、Wi-Fi 信号的广播, 记到日志
        NetworkEvents.register(this, new NetworkEvents.Callback() {
            @Override
            public void onEvent(Object event) {
                FLog.d("NetworkEvents", event.getClass().getSimpleName());
            }
        });
    }
}
