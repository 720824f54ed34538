/*
 * Tracks foreground state in one volatile flag that the activity callbacks update.
 */
package com.jalvidor.base.common.util;

import com.jalvidor.base.ui.activity.ActivityStack;

/**
 * 应用是否在前台: 有界面 onResume 时为前台; 界面 onStop 后, 没有别的界面处于 resumed 才算退到后台
 */
public class AppForeground {

    private static volatile boolean foreground;

    public static void setForeground(boolean isForeground) {
        foreground = isForeground;
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static void onActivityResumed() {
        foreground = true;
    }

    public static void onActivityStopped() {
        // After a stop, the app stays foreground only while another activity is resumed.
        foreground = ActivityStack.getInstance().hasResumed();
    }
}
