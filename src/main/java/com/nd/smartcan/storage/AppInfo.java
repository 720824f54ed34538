/*
 * Static lookups of app and device facts: label, version name and code, installer package,
 * language tag and current network type. The two version lookups share getPackageInfo, which turns
 * a missing package into null so that callers return "" or 0 instead of throwing. The other
 * methods query Context, Build or Locale directly on every call, so nothing is cached.
 */
package com.nd.smartcan.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

/**
 * 应用与系统信息
 */
public final class AppInfo {

    public static String getPlatform() {
        return "android";
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A package found without a versionName returns null here, not the empty string.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Reads the int versionCode field, giving 0 when the package cannot be found.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 安装渠道: 安装本应用的应用商店包名, 未知时为空串
     */
    public static String getClientInfo(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /**
     * 当前语种, 如 zh-CN
     */
    public static String getDefaultLanguage() {
        // toLanguageTag gives the BCP 47 form and keeps any script and variant, e.g. "zh-Hans-CN".
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * 当前网络类型: wifi / mobile / 其它网络的类型名, 无网络时为 none
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Other network types return the system type name lower-cased under Locale.US, so
        // "ETHERNET" gives "ethernet".
        return info.getTypeName().toLowerCase(Locale.US);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
