/*
 * Decides whether notification channels must be used: true only when both the running OS and the
 * app's targetSdkVersion are Android O (API 26) or later.
 */
package com.nd.sdp.android.im_adapter.compat;

import android.content.Context;
import android.os.Build;

public class ChannelSupport {
    /**
     * Android O渠道机制支持，需同时满足：
     * 1、系统版本为O或以上
     * 2、app的targetSdk为O或以上
     */
    public static boolean isChannelSupported(Context context) {
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetSdkVersion >= Build.VERSION_CODES.O;
    }
}
