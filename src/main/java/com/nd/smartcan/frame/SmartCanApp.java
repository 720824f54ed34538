/*
 * Base Application that runs subclass hooks around framework start: preInit, then the platform
 * onCreate, then an AppDelegate built with the userProfile flag, then postInit; onTerminate shuts
 * the delegate down before the platform call.
 */
package com.nd.smartcan.frame;

import android.app.Application;

/**
 * 应用的Application的基类
 */
public abstract class SmartCanApp extends Application {


	protected AppDelegate delegate;

	/**
	 * Read only when onCreate builds the delegate, so set it before then, for example in preInit;
	 * later changes have no effect.
	 */
	private boolean userProfile = true;


	protected abstract void preInit();

	protected abstract void postInit();

	@Override
	public final void onCreate() {
		preInit();
		super.onCreate();
		delegate = new AppDelegate(this, userProfile);
		postInit();
	}

	@Override
	public void onTerminate() {
		delegate.shutdown();
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public final void registerOrmClass(Class<?> clazz) {
		if (delegate != null && clazz != null) {
			delegate.registerOrm(clazz);
		}
	}

	public void setUserProFile(boolean userProFile) {
		this.userProfile = userProFile;
	}
}
