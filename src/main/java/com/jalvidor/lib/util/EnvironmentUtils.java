package com.jalvidor.lib.util;

import android.provider.Settings;

import com.jalvidor.lib.base.BaseApplication;

public class EnvironmentUtils {

    /**
     * 设备标识(ANDROID_ID), 取不到时为空串
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
