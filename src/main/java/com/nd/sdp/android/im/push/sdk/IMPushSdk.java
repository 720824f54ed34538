/*
 * Process-wide singleton in front of the PushSdk connection and the Hyacinth manufacturer push.
 * Both sources post Messages, through ProxyPushCallback and HyacinthPushReceiver, to one
 * main-looper Handler. Its switch turns them into calls on the registered IIMPushCallback list, so
 * those callbacks always run on the main thread. start configures and launches PushSdk, and the
 * six-argument form also registers Hyacinth. stop tears both down, and the remaining methods pass
 * through to PushSdk.
 */
package com.nd.sdp.android.im.push.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nd.adhoc.push.PushQoS;
import com.nd.adhoc.push.PushSdk;
import com.nd.sdp.adhoc.push.PushSdkCallback;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.android.im.push.sdk.callback.ILoggerCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.sdp.hyacinthpush.HyacinthPushManager;
import com.nd.sdp.hyacinthpush.proxy.NotificationClickProxy;
import com.nd.sdp.hyacinthpush.util.PushLog;
import com.nd.sdp.hyacinthpush.util.SpiLoader;
import com.nd.sdp.router.SdkRequest;

import java.util.List;
import java.util.Map;

public enum IMPushSdk {
    INSTANCE;
    private static final String TAG = "IMPushSdk";

    /**
     * Set by the six-argument start or, while still null, by the first Hyacinth callback. It is
     * used for unregistering, for the alias channel and for notification clicks.
     */
    private Context mCtx;

    private PushSdkCallback mSdkCallback;
    protected Handler mHandler;
    /**
     * Iterated only by the dispatch methods on the main thread. addIIMPushCallback does not check
     * for duplicates, so a callback added twice is called twice.
     */
    private List<IIMPushCallback> mIMPushCallbacks;
    private ILoggerCallback iLoggerCallback;

    /**
     * The enum constructor runs once, when INSTANCE is first used. init therefore builds the
     * handler, the proxy callback and the list a single time.
     */
    IMPushSdk() {
        init();
    }

    public void setContext(Context context){
        if (mCtx == null) {
            mCtx = context;
        }
    }

    private void init() {
        if (mHandler == null) {
            // Main looper, so both delivery paths and every IIMPushCallback method run on the UI
            // thread, whatever thread posted the message.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case ProxyPushCallback.ON_PUSH_DEVICE_TOKEN:
                            dispatchOnPushDeviceToken((String) msg.obj);
                            break;
                        case ProxyPushCallback.ON_PUSH_MESSAGE:
                            dispatchOnPushMessage((IMPushMessage) msg.obj);
                            break;
                        case ProxyPushCallback.ON_PUSH_STATUS:
                            dispatchOnPushStatus((Boolean) msg.obj);
                            break;
                        case ProxyPushCallback.ON_PUSH_SHUTDOWN:
                            dispatchOnPushShutdown();
                            break;
                        case HyacinthPushReceiver.ON_CUSTOM_MESSAGE_RECEIVE:
                            onHyacinthCustomMessage(msg);
                            break;
                        case HyacinthPushReceiver.ON_PUSH_STATE_CHANGE:
                            onHyacinthStateChange(msg);
                            break;
                        case HyacinthPushReceiver.ON_ALIAS_CHANGE:
                            onHyacinthAliasChange(msg);
                            break;
                        case HyacinthPushReceiver.ON_MESSAGE_CLICK:
                            onHyacinthMessageClick(msg);
                            break;

                    }
                }
            };
        }

        if (mSdkCallback == null) {
            mSdkCallback = new ProxyPushCallback(mHandler);
        }

        if (mIMPushCallbacks == null) {
            // The list is loaded through SpiLoader here, and again when stop clears it.
            mIMPushCallbacks = getSpiIIMPushCallbacks();
        }
    }

    /**
     * mCtx is replaced even when the arguments are then rejected. Rejection happens when the
     * context is null, appId or uri is empty, or port is negative.
     */
    public void start(Context context, String appId, String channel, String uri, int port, String address) {
        mCtx = context;
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(uri) || port < 0) {
            Log.w(TAG, "start failed ");
            return;
        }

        if (mSdkCallback == null) {
            PushLog.error("push sdk sdkCallback is null，it can not be receive message");
        }

        PushSdk.getInstance().setDefaultServerAddr(uri, port);
        PushSdk.getInstance().startPushSdk(context, appId, channel, address, mSdkCallback);
        // Only this form registers the Hyacinth manufacturer push. stop always unregisters it
        // through mCtx.
        HyacinthPushManager.register(context);
    }

    /**
     * Uses the same checks but leaves mCtx untouched. It passes guid where the other form passes
     * channel, uses an empty address, and does not register Hyacinth.
     */
    public void start(Context context, String appId, String guid, String uri, int port) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(uri) || port < 0) {
            Log.w(TAG, "start failed ");
            return;
        }


        if (mSdkCallback == null) {
            PushLog.error("push sdk sdkCallback is null，it can not be receive message");
        }

        PushSdk.getInstance().setDefaultServerAddr(uri, port);
        PushSdk.getInstance().startPushSdk(context, appId, guid, "", mSdkCallback);
    }

    public void addIIMPushCallback(IIMPushCallback iimPushCallback) {
        Log.i(TAG, "addIIMPushCallback: " + iimPushCallback);
        if (iimPushCallback == null) {
            return;
        }

        if (mIMPushCallbacks == null) {
            return;
        }

        mIMPushCallbacks.add(iimPushCallback);
    }

    private List<IIMPushCallback> getSpiIIMPushCallbacks() {
        return SpiLoader.load(IIMPushCallback.class);
    }

    /**
     * Order: Hyacinth is unregistered, PushSdk is stopped, then tags and subscriptions are
     * cleared. The logger is dropped at once, while the list reset waits for the main thread.
     */
    public void stop() {
        Log.i(TAG, "stop");
        HyacinthPushManager.unregister(mCtx);
        PushSdk.getInstance().stop();
        removeAllTags();
        unsubscribeAll();
        // The callbacks are removed through the handler, after the status and shutdown that the module reports
        // for this stop have reached them. The callbacks loaded through SpiLoader are loaded again, so they hear
        // the next start.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIMPushCallbacks.clear();
                mIMPushCallbacks.addAll(getSpiIIMPushCallbacks());
            }
        });
        iLoggerCallback = null;
    }

    public void addTags(Map<String, String> tags) {
        PushSdk.getInstance().addTags(tags);
    }

    public void removeTags(String[] tags) {
        PushSdk.getInstance().removeTags(tags);
    }

    public void removeAllTags() {
        PushSdk.getInstance().removeAllTags();
    }

    public void subscribe(Map<String, PushQoS> topics) {
        PushSdk.getInstance().subscribe(topics);
    }

    public void unsubscribeAll() {
        PushSdk.getInstance().unsubscribeAll();
    }

    /**
     * Asks PushSdk to reconnect instead of running start again.
     */
    public void restartPushSdk() {
        PushSdk.getInstance().triggetReconnect();
    }

    public boolean isConnected() {
        return PushSdk.getInstance().isConnected();
    }

    public String getDeviceid() {
        return PushSdk.getInstance().getDeviceid();
    }

    //给sdk使用，不向外对外提供了
    private void dispatchOnPushDeviceToken(String token) {
        if (iLoggerCallback != null) {
            iLoggerCallback.print("xPush deviceToken = " + token);
        }
        // Each callback is called inside its own try, so one that throws does not stop delivery to
        // the rest.
        for (IIMPushCallback callback : mIMPushCallbacks) {
            try {
                callback.onPushDeviceToken(token);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives messages from PushSdk and from Hyacinth custom messages alike, so callbacks cannot
     * tell which source a message came from.
     */
    private void dispatchOnPushMessage(IMPushMessage message) {
        PushLog.info(String.format("get push msg , appid = %s, messageType = %s, content = %s, messageId = %s, messageTime = %s, extraData = %s",
                message.appId,
                message.messageType, message.content, message.messageId, message.messageTime, message.extraData));
        for (IIMPushCallback callback : mIMPushCallbacks) {
            try {
                callback.onPushMessage(message);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatchOnPushStatus(boolean isConnected) {
        Log.i(TAG, "dispatchOnPushStatus: " + isConnected);

        for (IIMPushCallback callback : mIMPushCallbacks) {
            try {
                callback.onPushStatus(isConnected);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatchOnPushShutdown() {
        Log.i(TAG, "dispatchOnPushShutdown");

        for (IIMPushCallback callback : mIMPushCallbacks) {
            try {
                callback.onPushShutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the port and error from HyacinthPushReceiver but does nothing with them.
     */
    private void onHyacinthStateChange(Message msg) {
    }

    private void onHyacinthCustomMessage(Message msg) {
        PushLog.info("onHyacinthCustomMessage");
        // Payloads of any other type are ignored.
        if (msg != null && msg.obj != null && msg.obj instanceof IMPushMessage) {
            dispatchOnPushMessage((IMPushMessage) msg.obj);
        }
    }

    /**
     * Holds a single logger; a new one replaces the old, and stop clears it.
     */
    public void addLoggerCallback(ILoggerCallback iLoggerCallback) {
        this.iLoggerCallback = iLoggerCallback;
    }

    private void onHyacinthAliasChange(Message msg) {
        if (msg != null && msg.obj != null && msg.obj instanceof String) {
            PushLog.info("onHyacinthAliasChange: " + msg);
            String token = (String) msg.obj;
            // mCtx is non-null here when start set it or when HyacinthPushReceiver.sendMessage
            // stored a non-null context before posting.
            if (!TextUtils.isEmpty(token)) {
                if (iLoggerCallback != null) {
                    iLoggerCallback.print("PushSdk start setMFChannel , token = " + token);
                }
                PushLog.info("setMFChannel=" + token);
                // Registers the manufacturer token with PushSdk, keyed by package name and
                // Hyacinth's manufacturer channel.
                PushSdk.getInstance().setMFChannel(mCtx.getPackageName(), HyacinthPushManager.getManufacturerChannel(), token);
            }
        }
    }

    private void onHyacinthMessageClick(Message msg) {
        if (msg != null && msg.obj != null && msg.obj instanceof SdkRequest) {
            Log.i(TAG, "onHyacinthMessageClick");
            SdkRequest request = (SdkRequest) msg.obj;
            try {
                NotificationClickProxy clickProxy = new NotificationClickProxy();
                String content = request.getContent();
                // Prefers the stored context and falls back to the request's own. Any failure is
                // logged, not thrown.
                clickProxy.onNotificationClicked(mCtx == null ? request.getContext() : mCtx, content, null);
            } catch (Throwable e) {
                PushLog.error("onNotificationMessageClicked : " + e.getMessage());
            }
        }
    }

    /**
     * Returns PushSdk's result code unchanged.
     */
    public int setAlias(String alias) {
        return PushSdk.getInstance().setAlias(alias);
    }
}
