/*
 * Default push callback: a non-empty device token is passed to PushCompat.updateAlias, and each
 * push message goes to a notification dispatcher that is built from the application context on
 * first use. Status changes are only logged, and shutdown does nothing. @Keep stops code shrinking
 * from removing the class.
 */
package com.nd.sdp.android.im.push.callback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.nd.sdp.android.im.push.PushCompat;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;
import com.nd.smartcan.log.Log2;

@Keep
public class DefaultIMPushCallback implements IIMPushCallback {
    private static final String TAG = DefaultIMPushCallback.class.getSimpleName() + "`";

    private NotificationDispatcher dispatcher;

    @Override
    public void onPushDeviceToken(String pushDeviceToken) {
        if (TextUtils.isEmpty(pushDeviceToken)) {
            Log.w(TAG, "onPushDeviceToken return empty token");
            return;
        }

        Log2.debug(TAG, "onPushDeviceToken token=" + pushDeviceToken);
        // A failure in updateAlias is printed and swallowed, so this callback always returns
        // normally to the dispatch loop.
        try {
            PushCompat.updateAlias(pushDeviceToken);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushMessage(IMPushMessage imPushMessage) {
        // The dispatcher is created lazily. If no application context is available yet, the
        // message is dropped and creation is tried again on the next message.
        if (dispatcher == null) {
            Context context = PushCompat.getAppContext().getApplicationContext();
            if (context == null) {
                Log.e(TAG, "context is null,make sure SdpPushCompatSDK.start is called");
                return;
            }
            dispatcher = new DefaultNotificationDispatcher(
                    context);
        }
        dispatcher.dispatch(imPushMessage);
    }

    @Override
    public void onPushStatus(boolean isConnected) {
        Log.w(TAG, "onPushStatus isConnected=" + isConnected);
    }

    @Override
    public void onPushShutdown() {

    }
}
