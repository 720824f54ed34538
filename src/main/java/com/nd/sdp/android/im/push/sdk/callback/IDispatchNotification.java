/*
 * Single-method callback that receives each IMPushMessage to be shown as a notification.
 */
package com.nd.sdp.android.im.push.sdk.callback;

/**
 * 把推送消息分发成通知
 */
public interface IDispatchNotification {

    void dispatch(IMPushMessage message);
}
