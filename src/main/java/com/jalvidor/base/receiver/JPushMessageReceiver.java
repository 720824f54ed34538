/*
 * Forwards push events to the app's push manager. Broadcasts arrive in onReceive, which may dump
 * every extra to the log, then hands the action and extras to the manager. Push-SDK messages are
 * wrapped in an intent and sent down the same path.
 */
package com.jalvidor.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.net.PushMessageManager;
import com.jalvidor.base.ui.activity.DebugToolActivity;
import com.jalvidor.lib.log.FLog;
import com.nd.sdp.android.im.push.sdk.callback.IIMPushCallback;
import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;

/**
 * 通过广播接收到消息; 长连接推送(push sdk, 经 META-INF/services 登记)收到的消息也从这里交给推送 manager
 */
public class JPushMessageReceiver extends BroadcastReceiver implements IIMPushCallback {

    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean debug = DebugToolActivity.isDebugMode();

        String action = intent.getAction();
        FLog.d("JPushMessageReceiver", "action = " + action);   

        Bundle bundle = intent.getExtras();

		boolean is_verbose = AppPreferences.getInstance().getBoolean("is_verbose", false);
		// Extras are logged only in debug mode or when the "is_verbose" preference is on, and only
		// if the intent carried a bundle.
		if ((debug || is_verbose) && bundle != null){
			for (String key : bundle.keySet()){
				FLog.d("JPushMessageReceiver","Key ="+key+", Value ="+ bundle.get(key));
			}
		}
        // manager id 11 is the push manager
        PushMessageManager pushManager = (PushMessageManager) ElnApplication.getInstance().getAppRuntime().getManager(11);
        // The bundle is passed as is, so it may be null when the intent has no extras.
        pushManager.handleMessage(context, action, bundle);
	}

    @Override
    public void onPushMessage(IMPushMessage message) {
        // The SDK callback has no Context, so the application instance stands in, and the message
        // rides under the extra key the manager reads.
        onReceive(ElnApplication.getInstance(), new Intent("NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.EXTRA", message));
    }

    /**
     * Token, status and shutdown callbacks do nothing; only messages reach the manager.
     */
    @Override
    public void onPushDeviceToken(String token) {
    }

    @Override
    public void onPushStatus(boolean enabled) {
    }

    @Override
    public void onPushShutdown() {
    }
}
