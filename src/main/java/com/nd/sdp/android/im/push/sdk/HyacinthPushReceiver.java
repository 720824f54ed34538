/*
 * Receives callbacks from the Hyacinth push module and turns each relevant one into a Handler
 * Message with its own what code. The message goes to the main-thread handler owned by IMPushSdk,
 * which does the actual work. Each forwarded call also hands its Context to IMPushSdk, which keeps
 * the first non-null one. Tag callbacks and notify-message receipts are ignored.
 */
package com.nd.sdp.android.im.push.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.hyacinthpush.util.PushLog;
import com.nd.sdp.router.RouteMarker;
import com.nd.sdp.router.SdkMessage;
import com.nd.sdp.router.SdkRequest;

@Keep
public class HyacinthPushReceiver implements RouteMarker {
    /**
     * Taken from IMPushSdk at construction. If it is null, every forwarded call is logged and
     * dropped.
     */
    protected Handler mHandler;
    /**
     * These codes share one switch in IMPushSdk with ProxyPushCallback's codes, so their values
     * must stay distinct from those.
     */
    protected static final int ON_CUSTOM_MESSAGE_RECEIVE = 0x0A;
    protected static final int ON_PUSH_STATE_CHANGE = 0x0B;
    protected static final int ON_ALIAS_CHANGE = 0x0C;
    protected static final int ON_MESSAGE_CLICK = 0x0D;

    public HyacinthPushReceiver() {
        mHandler = IMPushSdk.INSTANCE.mHandler;
    }

    /**
     * 自定义透传消息回调
     */
    public void onCustomMessageReceive(Context context, SdkRequest request) {
        Message message = Message.obtain();
        message.what = ON_CUSTOM_MESSAGE_RECEIVE;
        long timeStamp = 0;
        // The action is tried as a numeric time, so "12345" gives 12345. A non-numeric action
        // falls back to the request's own timestamp.
        try {
            timeStamp = Long.parseLong(request.getAction());
        } catch (Throwable e) {
            timeStamp = request.getTimestamp();
        }
        IMPushMessage pushMessage = new IMPushMessage("",0,request.getSdkName(),request.getContent(),timeStamp, request.getTimestamp(),"",request.getExtras());
        message.obj = pushMessage;
        sendMessage(context, message);
    }

    /**
     * 点击通知
     */
    public void onNotifyMessageClick(Context context, SdkRequest request) {
        Message message = Message.obtain();
        message.what = ON_MESSAGE_CLICK;
        message.obj = request;
        sendMessage(context, message);
    }

    /**
     * port goes in arg1 and the error in obj. IMPushSdk's handler receives this message but does
     * nothing with it.
     */
    public void onPushStateChange(Context context, int port, Throwable t) {
        Message message = Message.obtain();
        message.what = ON_PUSH_STATE_CHANGE;
        message.arg1 = port;
        message.obj = t;
        sendMessage(context, message);
    }

    public void onTagsCallback(Context context, String[] tags, int i, int resultCode) {

    }

    public void onAliasCallback(Context context, String token, int i, int resultCode) {
        // Only a resultCode of 0 is forwarded. Any other value is dropped silently.
        if (resultCode == 0) {
            Message message = Message.obtain();
            message.what = ON_ALIAS_CHANGE;
            message.obj = token;
            sendMessage(context,message);
        }
    }

    /**
     * setContext stores only the first non-null context, so later contexts passed here do not
     * replace it.
     */
    private void sendMessage(Context context,Message message){
        if (mHandler != null) {
            IMPushSdk.INSTANCE.setContext(context);
            mHandler.sendMessage(message);
        } else {
            PushLog.error("sendMessage : mHandler==null");
        }
    }

    public void onNotifyMessageReceive(Context context, SdkMessage sdkMessage) {

    }
}
