/*
 * Holds the unread badge count and pushes it to launchers through a badge broadcast. From API 26
 * the count can instead go on the notification itself.
 */
package com.jalvidor.base.net;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.core.BusinessManager;

/**
 * 未读角标数
 */
public class BadgeManager extends BusinessManager {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 记下角标数, 并告诉桌面(支持角标广播的桌面据此在图标上显示)
     */
    public void setBadge(int count) {
        // The count is stored first, so getCount reflects it even if no launcher handles the
        // broadcast.
        setCount(count);
        Context context = BaseApplication.getInstance();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The launcher class name is added only when the package has a launch intent with a
        // component. Otherwise the broadcast carries only the package and the count.
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * 8.0 起桌面按通知显示角标, 数目取自通知
     */
    public boolean supportsNotificationBadge() {
        // True from API 26 (Android 8.0) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Writes the count onto the notification's number field, which launchers can use for its
     * badge.
     */
    public static void setNotificationBadge(Notification notification, int count) {
        notification.number = count;
    }
}
