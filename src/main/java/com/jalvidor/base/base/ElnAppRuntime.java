/*
 * Builds each business manager on demand from an integer id and exposes static checks for login
 * state and foreground state. The base AppRuntime calls createManager, and other code fetches
 * managers by these same ids, for example id 1 as MessageManager in ApiCallback. Enroll-list
 * listeners are registered through the same callback registry as all observers.
 */
package com.jalvidor.base.base;

import android.app.Activity;

import com.jalvidor.base.common.util.AppForeground;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.net.BadgeManager;
import com.jalvidor.base.net.BigDataManager;
import com.jalvidor.base.net.EnrollListCallback;
import com.jalvidor.base.net.EnrollManager;
import com.jalvidor.base.net.LoginManager;
import com.jalvidor.base.net.MaidianManager;
import com.jalvidor.base.net.MessageManager;
import com.jalvidor.base.net.PushMessageManager;
import com.jalvidor.lib.core.AppRuntime;
import com.jalvidor.lib.core.BusinessManager;

/**
 * 应用的运行时: 按 id 创建业务 manager
 */
public class ElnAppRuntime extends AppRuntime {

    @Override
    protected BusinessManager createManager(int id) {
        // Ids not listed here yield null. A caller that casts getManager for such an id, or for an
        // id mapped to another class, will fail. Id 3 must stay EnrollManager because
        // EnrollListCallback subscribes to manager 3.
        switch (id) {
            case 0:
                return new LoginManager(this);
            case 1:
                return new MessageManager();
            case 3:
                return new EnrollManager();
            case 7:
                return new MaidianManager();
            case 8:
                return new BigDataManager(this);
            case 11:
                return new PushMessageManager(this);
            case 13:
                return new BadgeManager();
            default:
                return null;
        }
    }

    /**
     * LoginManager 登录成功时置 key_isOnline, 退出时清掉
     */
    public static boolean isLoggedIn() {
        // Reads the flag with a default of false, so it reports logged out until something writes
        // it.
        return AppPreferences.getInstance().getGlobalBoolean("key_isOnline", false);
    }

    /**
     * 应用是否在前台
     */
    public static boolean isVisible() {
        return AppForeground.isForeground();
    }

    /**
     * 报名列表的监听, 同 registerCallback
     */
    public void addEnrollListCallback(EnrollListCallback callback) {
        // A plain pass-through. The callback's deliveryByManager decides which manager's results
        // it receives.
        registerCallback(callback);
    }

    public void removeEnrollListCallback(EnrollListCallback callback) {
        unregisterCallback(callback);
    }

    public void setCurrentActivity(Activity activity) {
    }

    public void setUserId(long id) {
    }
}
