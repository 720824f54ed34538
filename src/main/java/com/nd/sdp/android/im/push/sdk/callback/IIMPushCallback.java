/*
 * Callback contract an app implements to receive the push token, delivered messages, connection
 * state changes and a shutdown notice.
 */
package com.nd.sdp.android.im.push.sdk.callback;

import androidx.annotation.Keep;

/**
 * push sdk 回调
 */
@Keep
public interface IIMPushCallback {

    /**
     * 获取推送token
     */
    void onPushDeviceToken(String token);

    /**
     * 接收推送消息的回调
     */
    void onPushMessage(IMPushMessage message);

    /**
     * 是否连接上推送 aidl
     *
     * @param enabled true:连接上推送
     */
    void onPushStatus(boolean enabled);

    void onPushShutdown();
}
