/*
 * Reports device state through the application context held by SmartCanManager. It answers whether
 * any network is connected, whether the keyguard is up, whether external storage is mounted, and
 * whether this app is in the foreground. The foreground check first tests the keyguard, then reads
 * a list of foreground packages whose source depends on the Android version.
 */
package com.nd.smartcan.datalayer.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.manager.SmartCanManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SdkEnvironment{
	/**
	 * Returns true as soon as any reported network is CONNECTED. Returns false when there is no
	 * ConnectivityManager or no network list.
	 */
	public static  boolean isNetworkConnected(){
		Context ctx = SmartCanManager.getInstance().getApplication().getApplicationContext();	
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null){
			return false;
		}
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos!=null){
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getState() == NetworkInfo.State.CONNECTED){
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isKeyguardLocked(){
		Context ctx = SmartCanManager.getInstance().getApplication().getApplicationContext();	
		KeyguardManager mKeyguardManager = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
		if(mKeyguardManager.inKeyguardRestrictedInputMode()){
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false.
	 */
	public static boolean isSdcardMounted(){
		
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * A locked keyguard counts as background. Otherwise only the first foreground package is
	 * compared with this app's package. Any exception, such as an empty list, is logged and gives
	 * false.
	 */
	public static boolean isAppInForeground(){	
		if (isKeyguardLocked()){
			return false;
		}
		try {
			String[] topActivityPackageNames = getForegroundPackages();
			String packageName = SmartCanManager.getInstance().getApplication().getApplicationContext().getPackageName();
			if (TextUtils.equals(topActivityPackageNames[0], packageName)) {
				return true;
			}
		} catch (Exception e) {
			Log2.debug("SdkEnvironment", "isAppOnForeground:" + e.getMessage());
		}
		return false;
	}
	@SuppressWarnings("deprecation")
	private static String[] getTopActivityPackages(){
		Context ctx = SmartCanManager.getInstance().getApplication().getApplicationContext();	
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE); 
		return new String[]{am.getRunningTasks(1).get(0).topActivity.getPackageName()};
	}
	
	/**
	 * Collects the packages of every process at foreground importance. The HashSet drops
	 * duplicates and keeps no order.
	 */
	private static String[] getForegroundProcessPackages(){
        ActivityManager am = (ActivityManager)SmartCanManager.getInstance().getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    Set<String> foregroundPkgs = new HashSet<String>();
	    for (RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
	      if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { 
	        foregroundPkgs.addAll(Arrays.asList(appProcess.pkgList)); 
	      }
	    }
	    return foregroundPkgs.toArray(new String[foregroundPkgs.size()]);
	  }
	/**
	 * From Lollipop on, uses process importance; earlier versions use the package of the top
	 * running task.
	 */
	private static String[] getForegroundPackages(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getForegroundProcessPackages() : getTopActivityPackages();
	}
}
