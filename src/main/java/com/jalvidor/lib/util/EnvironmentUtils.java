/*
 * Reads the device id, the package name and the status bar height through the application
 * instance.
 */
package com.jalvidor.lib.util;

import android.content.res.Resources;
import android.provider.Settings;

import com.jalvidor.lib.base.BaseApplication;

public class EnvironmentUtils {

    /**
     * 设备标识(ANDROID_ID), 取不到时为空串
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Turns a null result into "" so callers never get null.
        return id == null ? "" : id;
    }

    public static String getPackageName() {
        return BaseApplication.getInstance().getPackageName();
    }

    /**
     * 状态栏高度(px), 取不到时为 0
     */
    public static int getStatusBarHeight() {
        Resources resources = BaseApplication.getInstance().getResources();
        // getIdentifier returns 0 when the resource does not exist, and that gives a height of 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
