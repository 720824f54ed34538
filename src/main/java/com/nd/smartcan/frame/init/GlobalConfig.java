/*
 * Loads /global_config.properties from the classpath into one static Properties object and serves
 * lookups from it. If the file is missing, or load was never called, getProperty returns null for
 * every name.
 */
package com.nd.smartcan.frame.init;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.dao.GlobalParams;

import java.util.Properties;

/**
 * 
 * 读取属性文件的信息
 */
public final class GlobalConfig {

	/** 属性集合 */
	private static Properties properties = new Properties();

	public static void load(){
		try {
			properties.load(GlobalParams.class.getResourceAsStream("/global_config.properties"));
		} catch (Exception e) {
			Log2.error(GlobalParams.class, "global_config.properties not found , ignore");
		}
	}

	public static String getProperty(String name) {
		return properties.getProperty(name);
	}
}
