/*
 * Static registry of OrmDatabaseHelper instances: one default database plus named ones keyed by
 * dbName. initDatabase sends a null or blank name to the default helper and any other name to the
 * helpers map, creating each helper at most once through OrmDatabaseHelper.getHelper.
 * getDefaultHelper initializes lazily from the stored appContext. ensureTable needs an existing
 * default helper and asks it for a DAO so the class's table is created or updated. release clears
 * the default helper and appContext, so a later getDefaultHelper throws until a context is
 * supplied again.
 */
package com.nd.smartcan.frame.orm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 唯一的数据库处理帮助类的获取入口，不推荐开发者直接使用OrmHelper
 * 项目中的数据库设查询置使用单例设计模式，只有一个数据库
 */
public final class OrmHandler {

	/** 保存所有要使用的数据库  */
	private static Map<String,OrmDatabaseHelper> helpers = new HashMap<String, OrmDatabaseHelper>();
	/** 默认的数据库操作对象  */
	private static volatile OrmDatabaseHelper defaultHelper;
	/** 项目上下文  */
	private static Context appContext;

	/**
	 * 私有构造方法
	 */
	private OrmHandler() {
	}
	
	/**
	 * 设置运行Context
	 * @param context
	 */
	public static void setAppContext(Context context) {
		// Fails fast instead of storing null, which would make lazy initialization throw later.
		if (null == context) {
            throw new IllegalArgumentException("setAppContext 框架初始化OrmHandler发现参数context是null");
        }
		// Storing the application context keeps this static reference from holding an activity.
		appContext = context.getApplicationContext();
	}
	
	/**
	 * 初始化默认数据库
	 */
	public static void initDefault(Context context) {
        initDatabase(context, null);
    }
	
    /**
     * 初始化指定的数据库
     * 
     * @param context
     * @param dbName
     */
    public static void initDatabase(Context context, String dbName) {
    	// Unlocked fast path for the default database only. defaultHelper is volatile, so a helper
    	// published by another thread is seen here. Named databases always take the lock because
    	// helpers is a plain HashMap.
    	if (null==dbName||dbName.trim().length()==0) {
    		// 默认数据库已经初始化
    		if (defaultHelper != null) {
    			return;
    		}
		}
    	synchronized (OrmHandler.class) {
    		if (context == null) {
                throw new IllegalArgumentException("框架初始化OrmHandler发现参数context是null");
            }
            // Every call overwrites appContext, even when no helper is created.
            appContext = context.getApplicationContext();
    		if (null==dbName||dbName.trim().length()==0) {
    			// 只有在没有开启数据库的情况下才能开启数据库
        		if (defaultHelper == null) {
                    defaultHelper = OrmDatabaseHelper.getHelper(appContext , null);
        		}
			}
    		else {
    			// A repeat call with the same name reuses the stored helper. Names are compared
    			// exactly as given, so "a.db" and " a.db" make two map entries.
    			OrmDatabaseHelper dbHelper = helpers.get(dbName);
    			if (dbHelper == null) {
    				dbHelper = OrmDatabaseHelper.getHelper(appContext , dbName);
    				helpers.put(dbName,dbHelper);
				}
			}
		}
	}
    
    /**
     * 获取默认的数据库
     * @return
     */
    public static OrmDatabaseHelper getDefaultHelper() {
    	synchronized (OrmHandler.class) {
			if (defaultHelper == null) {
				// initDefault takes the class lock again inside initDatabase, which is fine
				// because Java monitors are reentrant. If appContext is null, never set or cleared
				// by release, initDatabase throws IllegalArgumentException.
				initDefault(appContext);
			}
			return defaultHelper;
		}
	}

	/**
	 * 确认这个类有数据库
	 * 
	 * @param clazz 类
	 */
	public static void ensureTable(Class<?> clazz) {
        synchronized (OrmHandler.class) {
            // Unlike getDefaultHelper this does not initialize lazily, so initDefault or
            // getDefaultHelper must have run first.
            if (defaultHelper == null) {
                throw new IllegalArgumentException("框架初始化OrmHandler还没有完成");
            }
            // The returned DAO is discarded; the call creates the class's table on first use. A
            // class without ORM annotations is only logged.
            defaultHelper.getOrmDao(clazz);
        }
    }

    /**
     * 释放存储的数据库
     */
	public static void releaseNamedHelpers() {
        synchronized (OrmHandler.class) {
        	if (helpers != null) {
				Set<String> keySet = helpers.keySet();
				if (keySet != null && helpers.size() > 0) {
					// Iterates a copy of the keys, since removing from helpers while walking its
					// own keySet would throw ConcurrentModificationException.
					for (String key : new ArrayList<String>(keySet)) {
						OrmDatabaseHelper helper = helpers.remove(key);
						if (helper != null) {
							helper.release();
						}
					}
				}
			}
        }
    }
	
	/**
     * 释放默认的数据库
     */
	public static void release() {
        synchronized (OrmHandler.class) {
        	if (defaultHelper != null) {
        		defaultHelper.release();
			}
        	// Named helpers are left untouched here. The next default access needs a context again
        	// through initDefault, initDatabase or setAppContext.
        	defaultHelper = null;
        	appContext = null;
        }
    }
}
