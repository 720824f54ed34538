package com.jalvidor.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.b.ConfigStore;
import com.jalvidor.base.e.PushManager;
import com.jalvidor.base.ui.activity.DebugToolActivity;
import com.jalvidor.lib.log.FLog;

/**
 * 通过广播接收到消息
 */
public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean debug = DebugToolActivity.isDebugMode();

        String action = intent.getAction();
        FLog.d("JPushMessageReceiver", "action = " + action);   

        Bundle bundle = intent.getExtras();

		boolean is_verbose = ConfigStore.getInstance().getBoolean("is_verbose", false);
		// Extras are logged only in debug or verbose mode, and getExtras returns null when the
		// intent carries none, so the loop is guarded.
		if ((debug || is_verbose) && bundle != null){
			for (String key : bundle.keySet()){
				FLog.d("JPushMessageReceiver","Key ="+key+", Value ="+ bundle.get(key));
			}
		}
        // manager id 11 is the push manager
        PushManager pushManager = (PushManager) ElnApplication.getInstance().getAppRuntime().getManager(11);
        // The bundle is passed on unchecked, so it may be null here.
        pushManager.handleMessage(context, action, bundle);
	}
}
