/*
 * Receives push-service callbacks through the PushSdkCallback binder stub and turns each one into
 * a Message posted to the Handler given at construction, so the work runs on the handler's thread
 * rather than the binder thread. The device token, delivered messages and connection state travel
 * as msg.obj under the ON_PUSH_* codes, and shutdown is sent as an empty message. Upstream-sent
 * events are ignored and shadow updates are only logged. With no handler, events are dropped.
 */
package com.nd.sdp.android.im.push.sdk;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.nd.sdp.adhoc.push.PushSdkCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.hyacinthpush.log.PushLogger;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

final class ProxyPushCallback extends PushSdkCallback.Stub{
    /**
     * These what codes are what the receiving Handler switches on; obj is a String token, an
     * IMPushMessage, a Boolean, or nothing for shutdown.
     */
    protected static final int ON_PUSH_DEVICE_TOKEN = 0;
    protected static final int ON_PUSH_MESSAGE = 1;
    protected static final int ON_PUSH_STATUS = 2;
    protected static final int ON_PUSH_SHUTDOWN = 3;

    private static final String TAG = "IMPushSdk";
    protected Handler mHandler;

    public ProxyPushCallback(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void onPushDeviceToken(String token) throws RemoteException {
        Message msg = Message.obtain();
        msg.what = ON_PUSH_DEVICE_TOKEN;
        msg.obj = token;
        sendMessage(msg);
    }

    /**
     * Central null check for the handler: a missing handler drops the event and logs it instead of
     * throwing.
     */
    private void sendMessage(Message message){
        if (null != mHandler) {
            mHandler.sendMessage(message);
        }else{
            PushLogger.log("sendMessage : mHandler==null");
        }
    }
    @Override
    public byte[] onPushMessage(String appId, int msgType, byte[] contentTypeBytes, long mid, long timestamp, String topic, byte[] contentBytes, String[] exDataKeys, String[] exDataValues) throws RemoteException {
        // Keys and values are paired by index, so exDataValues must be at least as long as
        // exDataKeys; a repeated key keeps its last value.
        Map<String, String> exData = new HashMap<>();
        for (int i = 0; i < exDataKeys.length; i++) {
            exData.put(exDataKeys[i], exDataValues[i]);
        }

        // Both content-type and content bytes are decoded as UTF-8 before being wrapped in the
        // message.
        Charset utf8 = Charset.forName("utf-8");
        IMPushMessage message = new IMPushMessage(appId, msgType,
            new String(contentTypeBytes, utf8), new String(contentBytes,utf8),
            mid, timestamp, topic, exData);

        Message msg = Message.obtain();
        msg.what = ON_PUSH_MESSAGE;
        msg.obj = message;
        sendMessage(msg);
        // The reply to the push service is always an empty array.
        return new byte[0];
    }


    @Override
    public void onPushUpstreamSent(String msgId, int reason) throws RemoteException {
    }

    @Override
    public void onPushShadowUpdated(int uid, String shadowServer) throws RemoteException {
        Log.i(TAG, "onPushShadowUpdated: "+uid + ","+shadowServer);
    }

    @Override
    public void onPushStatus(boolean connected) throws RemoteException {
        if(connected){
            Log.i(TAG, "push connected ");
        }else{
            Log.i(TAG, "push disconnected !!! ");
        }

        Message msg = Message.obtain();
        msg.what = ON_PUSH_STATUS;
        // The boolean is autoboxed to a Boolean, which the handler must unbox from obj.
        msg.obj = connected;
        sendMessage(msg);
    }

    @Override
    public void onPushShutdown() throws RemoteException {
        Log.i(TAG, "push shutdown");
        // Bypasses sendMessage, so a missing handler here is not logged.
        if (null != mHandler) {
            mHandler.sendEmptyMessage(ON_PUSH_SHUTDOWN);
        }
    }
}
