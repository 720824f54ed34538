/*
 * Base for the app's Application class. It records itself as the static instance in preInit.
 */
package com.jalvidor.lib.base;

import com.jalvidor.lib.core.AppRuntime;
import com.nd.smartcan.frame.SmartCanApp;

/**
 * 应用的Application的基类: 启动框架(SmartCanApp), 持有应用实例和运行时(AppRuntime)
 */
public abstract class BaseApplication extends SmartCanApp {

    /**
     * Null until preInit runs, so static helpers that read it must not run earlier.
     */
    private static BaseApplication instance;

    /**
     * 子类在 postInit 里创建
     */
    protected AppRuntime appRuntime;

    public static BaseApplication getInstance() {
        return instance;
    }

    public AppRuntime getAppRuntime() {
        return appRuntime;
    }

    @Override
    protected void preInit() {
        instance = this;
    }

    /**
     * Empty here; a subclass overrides it to create appRuntime.
     */
    @Override
    protected void postInit() {
    }
}
