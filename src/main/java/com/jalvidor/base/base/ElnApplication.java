/*
 * Sets up the app after base initialisation: it creates the runtime, configures Fresco, stores
 * tracking config, logs network events and starts push. The runtime is assigned before the
 * observer is registered on it, so those two steps must stay in this order.
 */
package com.jalvidor.base.base;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.jalvidor.base.R;
import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.image.HttpImageFetcher;
import com.jalvidor.base.net.BigDataObserver;
import com.jalvidor.base.net.PushTokenBinder;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.log.FLog;
import com.jalvidor.lib.util.GsonUtil;
import com.nd.sdp.android.im.push.PushCompat;
import com.nd.sdp.android.im.push.PushConfig;
import com.torsavio.smartbaseutils.net.network.NetworkEvents;

/**
 * 应用的Application
 */
public class ElnApplication extends BaseApplication {

    @Override
    protected void postInit() {
        // Base initialisation runs first. The runtime field is then replaced with the app-specific
        // runtime.
        super.postInit();
        appRuntime = new ElnAppRuntime();
        // 图片经 HttpImageFetcher 下载(带应用的请求头); 不用 native 代码, 图片数据放在 Java 内存里
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setNetworkFetcher(new HttpImageFetcher()).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        // 埋点配置: 启动页取到后存起来, MaidianHelper 从这里读
        appRuntime.registerCallback(new BigDataObserver() {
            @Override
            public void onBigDataResult(boolean success, ApiResponse<MaidianConfig> result) {
                // The config is stored as JSON and committed synchronously, so a later reader sees
                // it at once.
                AppPreferences.getInstance().putGlobalString("maidianhelper_configinfo", GsonUtil.fromObject2Json(result.data)).commit();
            }
        });
        // 网络变化事件: 连接、外网可达、Wi-Fi 信号的广播, 记到日志
        NetworkEvents.register(this, new NetworkEvents.Callback() {
            @Override
            public void onEvent(Object event) {
                // Only the event's class name is logged, not its contents.
                FLog.d("NetworkEvents", event.getClass().getSimpleName());
            }
        });
        // 推送: 收到的消息由 META-INF/services 里登记的 JPushMessageReceiver 交给推送 manager, 由应用自己出通知,
        // 所以 SDK 的默认通知不再出; 设备 token 绑定到登录的账号
        PushCompat.setInitialized(true);
        // The binder and the initialized flag are set before start, so they are in place when the
        // push client starts.
        PushCompat.setTokenBinder(new PushTokenBinder());
        PushCompat.start(this, PushConfig.builder().setAppId(getPackageName()).setPushServer(ServerUrls.pushUrl)
                .setXPushIp(ServerUrls.xPushIp).setXPushPort(ServerUrls.xPushPort).setSmallIcon(R.drawable.ic_launcher_notify).build());
    }
}
