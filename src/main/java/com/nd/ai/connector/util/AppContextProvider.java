/*
 * Returns the framework's application context. getContext throws IllegalStateException while it is
 * missing, and isAvailable lets callers check first so they avoid the exception.
 */
package com.nd.ai.connector.util;

import android.content.Context;

import com.nd.smartcan.frame.init.AppContext;

/**
 * 应用上下文的来源: 框架启动时记下的 Application。不经过 AiContext.getAppContext, 因为它取不到时反过来问这里
 */
public class AppContextProvider {

    public static Context getContext() throws Exception {
        Context context = AppContext.getContext();
        if (context == null) {
            throw new IllegalStateException("application context not ready");
        }
        return context;
    }

    public static boolean isAvailable() {
        return AppContext.getContext() != null;
    }
}
