/*
 * Builds timestamp headers for debug log lines.
 */
package com.jalvidor.base.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志
 */
public class LogHelper {

    /**
     * 一条日志的头: 记下的时间
     */
    public static String getHeader() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The output looks like "[yyyy-MM-dd HH:mm:ss]".
        return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "]";
    }
}
