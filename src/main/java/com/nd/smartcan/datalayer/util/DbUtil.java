/*
 * Static helpers that turn field lists into bit masks and binary strings, and that AES-encrypt
 * values with a key built from the device and the app package.
 */
package com.nd.smartcan.datalayer.util;

import android.content.Context;
import android.util.Log;

import com.nd.smartcan.crypto.AesUtils;
import com.nd.smartcan.crypto.CryptoException;
import com.nd.smartcan.date.DeviceInfo;
import com.nd.smartcan.manager.SmartCanManager;

import java.util.List;

public final class DbUtil {
	/**
	 * Each field gives one bit, with the first field as the most significant bit. For example,
	 * fields {a,b,c} with flags [a,c] give "101", which is 5. Null or empty input gives 0.
	 */
	public static int toBitmask(String[] fields,List<String> flagNames){
		if (fields == null||fields.length<=0||flagNames==null||flagNames.isEmpty()) return 0;
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(flagNames.contains(field) ? "1" : "0");
		}
		return Integer.valueOf(sb.toString(), 2);		
	}
	
	/**
	 * Pads with leading zeros up to size but never shortens the string. For example, size 5 and
	 * number 5 give "00101".
	 */
	public static String toPaddedBinary(int size,int number){
	    String s = Integer.toBinaryString(number);
	    if(s.length() < size){
	        StringBuilder sb = new StringBuilder();
	        for(int i = 0; i < size-s.length(); i++){
	            sb.append("0");
	        }
	        s = sb.toString()+s;
	    }
	    return s;
	}
	
	/**
	 * Encrypts src.toString(). Returns null for null input or when AesUtils throws, so callers
	 * must handle null.
	 */
	public static byte[] encrypt(Object src){
		byte[] result = null;
		if (src!=null){
			try {
				result = AesUtils.encrypt(getKey(),
						src.toString());
			} catch (CryptoException e) {
			    Log.e("DbUtil", "catch SecurityException, e = " + e.getMessage());
			}
		}
		return result;
	}
	
	public static String decrypt(byte[] src){
		String result = null;
		if (src!=null){
			try {
				result = new String(AesUtils.decrypt(getKey(), src));
			} catch (CryptoException e) {
			    Log.e("DbUtil", "catch SecurityException, e = " + e.getMessage());
			}
		}
		return result;
	}
	/**
	 * The key is the device id followed by the package name, so decryption needs the same device
	 * and the same app that encrypted the data.
	 */
	private static String getKey() {		
		Context ctx = SmartCanManager.getInstance().getApplication().getApplicationContext();
		String key = DeviceInfo.getDeviceId(ctx);
		key += ctx.getPackageName();
		return key;
	}

}
