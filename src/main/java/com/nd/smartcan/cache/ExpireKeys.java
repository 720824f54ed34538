/*
 * Holds shared names used for expiry notification and its task thread.
 */
package com.nd.smartcan.cache;

public class ExpireKeys {
	
	private static ExpireKeys instance;
	public static String expireKey = "ndNotificationCacheExpire";
	public static String informThreadKey = "vmExpireInformThread";
}
