/*
 * Holds a fixed version string and checks Build.MANUFACTURER, ignoring case, against fixed names.
 */
package com.jalvidor.lib.util.device;

import android.os.Build;

public class DeviceUtil {

    /**
     * 应用版本, 随请求头 app_version 发送
     */
    public static final String VERSION = "1.0";

    public static boolean isMeizu() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOppoOrVivo() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
