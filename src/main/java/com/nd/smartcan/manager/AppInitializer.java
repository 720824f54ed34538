/*
 * Hands the Application to the SmartCanManager singleton's init, which starts its setup.
 */
package com.nd.smartcan.manager;

import android.app.Application;

/**
 * 初始化app <br/>
 *
 */
public class AppInitializer{

	public static void init(Application app) {
		SmartCanManager.getInstance().init(app);

	}
}
