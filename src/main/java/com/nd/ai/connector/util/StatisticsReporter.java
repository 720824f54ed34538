/*
 * Sends a usage count for an AI service through ServerTimeRequester and handles the reply. The
 * first request carries type and name with no app id, and success is only logged. If the server
 * answers that the service is not registered, an app id is taken from AiContext.config or else
 * from AppContextProvider. A second request with that id is then submitted, and any other error is
 * just logged.
 */
package com.nd.ai.connector.util;

import com.nd.ai.connector.AiContext;
import com.nd.ai.connector.network.ErrorInfo;
import com.nd.ai.connector.network.ResponseCallback;
import com.nd.ai.connector.network.ServerTimeRequester;
import com.nd.ai.connector.network.request.ServiceRequest;

import java.util.Map;

/**
 * 统计上报数据
 */
public class StatisticsReporter {
    /**
     * 上报统计
     */
    public static void reportStatistics(final ServiceRequest.ServiceType type, final ServiceRequest.ServiceName name) {
        ServerTimeRequester requester = ServerTimeRequester.getInstance();
        ServiceRequest request = new ServiceRequest(type, name, null);
        ResponseCallback<Map> callback = new ResponseCallback<Map>() {
            @Override
            public void onSuccess(Map o) {
                AiLog.info("StatisticsUtils count onSuccess");
            }

            @Override
            public void onError(ErrorInfo error) {
                // Only this error code triggers the follow-up; when no app id can be found,
                // nothing more is sent.
                if ("AIIPROXY/SERVICE_NOT_EXISTS".equals(error.getCode())) {
                    String appId = null;
                    if (AiContext.config != null && AiContext.config.appId != null) {
                        appId = AiContext.config.appId;
                    } else {
                        try {
                            appId = AppContextProvider.getAppId();
                        } catch (Exception e) {
                            // 获取失败时 appId 保持为 null
                        }
                    }
                    if (appId != null) {
                        AiLog.error("检测到 调用了AI SDK，但相关服务未注册，SDP-APP-ID:" + appId + "，暂不影响使用。为保障日后版本功能正常请尽快联系AI能力平台注册开通");
                        ServerTimeRequester requester = ServerTimeRequester.getInstance();
                        ServiceRequest request = new ServiceRequest(ServiceRequest.ServiceType.SERVICE_TYPE_BAIDU,
                                ServiceRequest.ServiceName.BAIDU_TTS, appId);
                        // With a null callback, the outcome of the follow-up request is not
                        // observed here.
                        ResponseCallback<Map> callback = null;
                        ServerTimeRequester.enqueue(
                                requester.submitWithAppId("00000000-0000-0000-0000-000000000000", request), callback);
                    }
                } else {
                    AiLog.error(error.getCode() + "," + error.getMessage());
                }
            }
        };
        ServerTimeRequester.enqueue(requester.submit(request), callback);
    }
}
