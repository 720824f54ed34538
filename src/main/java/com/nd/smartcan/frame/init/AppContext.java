/*
 * Static holder for the Application set at startup; getContext returns it, or null until
 * setApplication has been called.
 */
package com.nd.smartcan.frame.init;

import android.app.Application;
import android.content.Context;

/**
 * 框架持有的应用上下文, 由 AppDelegate 在启动时设置
 */
public final class AppContext {

    /** 应用 */
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void recordStartup(long time) {
    }

    public static Context getContext() {
        return application;
    }
}
