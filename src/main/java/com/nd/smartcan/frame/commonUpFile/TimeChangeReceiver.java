/*
 * Receives the system time-change broadcast and calls the static reset hook in UpFileTimeHelper
 * each time it arrives.
 */
package com.nd.smartcan.frame.commonUpFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收系统时间变化的广播。
 */
public class TimeChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	
		UpFileTimeHelper.resetTime();
	}

}
