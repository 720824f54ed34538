/*
 * Holds process-wide state behind a lazily created singleton: the Application passed to init and a
 * lazily built RecordSetFactory as the CursorMapper. init stores the application and starts a
 * background thread that purges expired RequestCache entries, so it returns without waiting for
 * the purge.
 */
package com.nd.smartcan.manager;

import android.app.Application;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.RecordSetFactory;
import com.nd.smartcan.api2.CursorMapper;
import com.nd.smartcan.api2.Encoder;
import com.nd.smartcan.cache.RequestCache;

import java.util.HashMap;
import java.util.Map;

/**
 * SmartCan系统的环境，
 */
public class SmartCanManager {

	private static SmartCanManager instance = null;
    private Application application ;

	private Map<String,Object> params = new HashMap<>();
    private Encoder encoder;

    private CursorMapper resultFactory = null;
	
	private SmartCanManager() {
	}

	public static SmartCanManager getInstance() {
		// Double-checked creation: the outer check skips locking once the instance exists, and the
		// inner check keeps two threads that both saw null from creating two instances.
		if (instance == null) {
			synchronized (SmartCanManager.class) {
				if (instance == null) {
					instance = new SmartCanManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 清除过期的缓存，放在后台进行
	 */
	private void clearExpiredCache() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log2.error(getClass(), "start to delete expire cache");
				RequestCache.getInstance().purgeExpired();
				Log2.error(getClass(), "delete expire cache end");
			}
		};
		thread.start();
		
	}
	
    public void init(Application app)
    {
        this.application = app;
        clearExpiredCache();
    }


    public Application getApplication() {
        return application;
    }


    /**
     * 获取QueryResult 的工厂
     */
    public CursorMapper getResultFactory() {
        // Same double-checked pattern, locking on the class object that getInstance also uses.
        if(resultFactory==null){
            synchronized (SmartCanManager.class){
                if(resultFactory==null){
                    resultFactory = new RecordSetFactory();
                }
            }
        }
        return resultFactory;
    }

    /**
     * 返回加密算法
     *
     * @return Encoder
     */
    public Encoder getEncoder() {
        return encoder;
    }

}
