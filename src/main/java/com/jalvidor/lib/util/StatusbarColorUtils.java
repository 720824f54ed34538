/*
 * Switches the status bar icons between dark and light through vendor window flags that are
 * reached by reflection. The type picks the branch, and any other value does nothing.
 */
package com.jalvidor.lib.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.jalvidor.lib.log.FLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏文字颜色: 厂商系统(MIUI, Flyme)各有自己的深色图标开关
 */
public class StatusbarColorUtils {

    /**
     * These only select a branch in fix; callers pass them in.
     */
    public static final int TYPE_MIUI = 2000;
    public static final int TYPE_FLYME = 3000;

    /**
     * lightMode 为 true 时状态栏用深色图标(浅色背景)
     */
    public static void fix(int type, Activity activity, boolean lightMode) {
        Window window = activity.getWindow();
        try {
            if (type == TYPE_MIUI) {
                Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                // The field is static, so the object passed to getInt is ignored.
                int darkFlag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
                Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
                // The second argument is a mask, so only the dark bit changes: lightMode sets it,
                // and otherwise it is cleared.
                setExtraFlags.invoke(window, lightMode ? darkFlag : 0, darkFlag);
            } else if (type == TYPE_FLYME) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                // Both fields are not public, so setAccessible is needed before reading or writing
                // them.
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // For example, value 0b0100 with bit 0b0001 becomes 0b0101 when lightMode is true
                // and stays 0b0100 when it is false.
                meizuFlags.setInt(lp, lightMode ? value | bit : value & ~bit);
                // getAttributes is modified in place, but only setAttributes makes the window
                // apply the change.
                window.setAttributes(lp);
            }
        } catch (Exception e) {
            FLog.e("StatusbarColorUtils", e, "status bar color not supported");
        }
    }
}
