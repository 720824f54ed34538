/*
 * Resolves the app's files directory path and holds the asset URL prefix.
 */
package com.jalvidor.lib.util;

import android.content.Context;

import com.jalvidor.lib.base.BaseApplication;

import java.io.File;

public class FileUtil {

    /**
     * assets 目录的 url 前缀
     */
    public static final String URL_ASSET = "file:///android_asset/";

    /**
     * 应用的外部文件目录, 没有外部存储时用内部文件目录
     */
    public static String getExternalFilesDir() {
        Context context = BaseApplication.getInstance();
        // Returns null when external storage is unavailable, which triggers the fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
