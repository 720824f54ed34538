/*
 * Sets up the framework when the application starts. It stores the Application and starts a
 * background thread that configures log4j-backed logging. When the profile flag is set, it loads
 * global HTTP params and config properties, and turns on the network converter if
 * enable_dns_converter is "true". It then applies ClientResource defaults, runs FrameInitializer,
 * and sets the ORM context before a second background thread builds the default ORM helper and the
 * RequestCache instance. Neither thread is joined, so logging and ORM setup may still be running
 * when the constructor returns. shutdown releases the frame modules and then the ORM helpers.
 */
package com.nd.smartcan.frame;

import android.app.Application;

import com.nd.smartcan.cache.RequestCache;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.frame.init.FrameInitializer;
import com.nd.smartcan.frame.init.GlobalConfig;
import com.nd.smartcan.frame.log.Log4jLogger;
import com.nd.smartcan.frame.log.LogConfigurator;
import com.nd.smartcan.frame.orm.OrmHandler;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.smartcan.net.core.ClientResourceDefaults;
import com.nd.smartcan.net.core.ClientResourceOption;
import com.nd.smartcan.net.core.Logger;

public final class AppDelegate {

    /**
     * 构造方法
     *
     * @param context 应用的Context
     */
    public AppDelegate(Application context, boolean profile) {
        // The recorded startup time covers only the synchronous part of init; work on the two
        // background threads is not included.
        long ctime = System.currentTimeMillis();
        init(context, profile);
        AppContext.recordStartup(System.currentTimeMillis() - ctime);
    }

    private void init(final Application application, boolean profile) {
        long ctime;
        ctime = System.currentTimeMillis();
        Log2.info(getClass(), "初始化AppDelegate ------------------begin-----------------------");

        // 初始化AppContext
        AppContext.setApplication(application);

        // On its own thread, the configurator is initialised and configured, in that order, before
        // the Log4jLogger is installed in Log2.
        new Thread(new Runnable() {

            @Override
            public void run() {
                LogConfigurator.getInstance().init(application.getApplicationContext());
                LogConfigurator.getInstance().configure();
                Log2.setLogger(new Log4jLogger());

            }
        }).start();

        // With profile false, neither property file is read and the DNS converter option is left
        // untouched here.
        if (profile) {
            GlobalParams.loadFromProperties();
            GlobalConfig.load();
            String enableDNSConverter = GlobalConfig.getProperty("enable_dns_converter");
            // Only a case-insensitive "true" enables the converter; a missing key or any other
            // value leaves the option as it was.
            if (enableDNSConverter != null && enableDNSConverter.equalsIgnoreCase("true")) {
                ClientResourceOption.setNetworkConverterEnabled(true);
            }
        }
        
        //刷新ClientResource全局默认值
        ClientResource.applyDefaults(ClientResourceDefaults.buildDefaults(application));

        //模块初始化
        FrameInitializer.init(application);


        // 初始化ORM
        OrmHandler.setAppContext(application);
        // OrmHandler.setAppContext has already run synchronously, so the context is set before
        // initDefault runs here; RequestCache.getInstance is called so its creation can happen on
        // this thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                OrmHandler.initDefault(application);

                RequestCache.getInstance();
            }
        }).start();

        Log2.info(getClass(), "结束初始化，初始化AppDelegate 用{" + (System.currentTimeMillis() - ctime) + "}毫秒");
    }

    /**
     * SmartCanApp calls this only after the delegate exists and only with a non-null class.
     */
    public void registerOrm(Class<?> o) {
        OrmHandler.ensureTable(o);
    }

    /**
     * 模块反初始化，应用退出的时候需要调用该方法
     */
    public void shutdown() {
        // Errors are logged and not rethrown; an exception from FrameInitializer.release skips
        // both ORM release calls.
        try {
            FrameInitializer.release();
            
            OrmHandler.release();
            OrmHandler.releaseNamedHelpers();
        } catch (Exception e) {
            Logger.error("AppDelegate", "退出的时候异常，不影响使用 " + e.getMessage());
        }

    }

}
