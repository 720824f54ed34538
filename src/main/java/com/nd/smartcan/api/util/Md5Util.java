/*
 * Computes a file's MD5 as a 32-character lowercase hex string. It returns null for anything that
 * is not a regular file, and on any read or digest error.
 */
package com.nd.smartcan.api.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class Md5Util {

	public static String md5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest;
		byte[] buffer = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			Log.e("Md5", e.getMessage());
			return null;
		}

		// Signum 1 keeps the digest unsigned, and toString(16) drops leading zeros. A digest whose
		// first byte is 0x0f therefore yields 31 characters, and one zero is prepended.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		String result = bigInt.toString(16);
		// 左侧补0到32位
		if (result.length() < 32) {
			StringBuffer padded = new StringBuffer();
			for (int i = 0; i < 32 - result.length(); i ++) {
				padded.append(0);
			}
			result = padded.append(result).toString();
		}
		return result;
	}
}
