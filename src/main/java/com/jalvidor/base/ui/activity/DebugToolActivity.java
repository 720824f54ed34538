/*
 * Extras page whose static isDebugMode reads the stored global flag, which is false when never
 * set.
 */
package com.jalvidor.base.ui.activity;

import com.jalvidor.base.common.util.AppPreferences;

/**
 * 调试工具
 */
public class DebugToolActivity extends ExtrasPageActivity {

    /**
     * 调试模式是存着的设置(全局 "is_debug_mode")
     */
    public static boolean isDebugMode() {
        return AppPreferences.getInstance().getGlobalBoolean("is_debug_mode", false);
    }
}
