/*
 * Null-tolerant string helpers: numeric parsing that falls back to 0 or a caller's default instead
 * of throwing, emptiness and case-insensitive checks, upper-casing, and MD5 hex digests. The
 * parse-or-default methods rely on isEmpty and isNumeric to reject input before Integer.valueOf or
 * Long.valueOf sees it. parseLong and md5Hex catch their own exceptions and report them through
 * Log2.debug, so neither ever throws.
 */
package com.nd.smartcan.json;

import android.annotation.SuppressLint;

import com.nd.smartcan.log.Log2;

import java.security.MessageDigest;

@SuppressLint("DefaultLocale")
public class StringUtils {
	/**
	 * 可以自动识别字符串是浮点型,转换后为整型
	 */
	public static long parseLong(String v)  {
		// Null or unparsable input returns 0, and the error is only logged.
		long result = 0;
		try {
			// Truncates the fraction: "12.9" → 12, "-3.7" → -3. A leading "." is not cut, so ".5"
			// gives 0.
			if (v.indexOf(".") > 0) {
				v = v.substring(0, v.indexOf(".")).toString();
			}

			// Long.valueOf also takes a leading sign, so "-12" gives -12, while "1e5" or text with
			// blanks throws and ends as 0.
			result = Long.valueOf(v);
		}
		catch (Exception e) {
			Log2.debug("StringUtils", "" + e.getMessage());
		}

		return result;
	}

	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		} else {
			return str.isEmpty();
		}
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			// Two nulls count as equal, and a null against a non-null is false either way round,
			// because String.equalsIgnoreCase returns false for a null argument.
			return str2 == null;
		}
		return str1.equalsIgnoreCase(str2);
	}

	/**
	 * Returns true for the empty string. Signs and decimal points make it false.
	 */
	public static boolean isNumeric(String str) {
		if (str == null) {
			return false;
		}
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
			// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
			if (Character.isDigit(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}

	public static String toUpper(String input) {
		if (input == null) {
			return null;
		}

		// Upper-cases with the default locale, not a fixed one.
		return input.toUpperCase();
	}

	/**
	 * Returns 32 lowercase hex chars, or null when the digest fails.
	 */
	public static String md5Hex(byte[] data) {
		String ret = null;
		char[] DIGITS = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		try {
			// Any failure here, such as the algorithm being unavailable, is logged by the catch
			// and leaves ret null.
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			byte[] bytes = messageDigest.digest();//16 byte
			// 每个字节用 16 进制表示的话，使用两个字符
			char[] buf = new char[16 * 2];

			int k = 0; // 表示转换结果中对应的字符位置
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
				// 转换成 16 进制字符的转换
				byte byte0 = bytes[i]; // 取第 i 个字节
				// Unsigned shift and mask give the high nibble even for negative bytes: 0xAB →
				// "ab".
				buf[k++] = DIGITS[(byte0 >>> 4) & 0xf];
				buf[k++] = DIGITS[byte0 & 0xf];
			}
			ret = new String(buf);
		} catch (Exception e) {
			Log2.debug("StringUtils", "" + e.getMessage());
		}
		return ret;
	}

	public static int parseIntOrDefault(String v, int defaultValue)
	{
		// isNumeric("") is true, so this check must come first, or valueOf("") would throw.
		if (isEmpty(v)) {
			return defaultValue;
		}

		if (!isNumeric(v)) {
			return defaultValue;
		}
		// Digit strings beyond int range still throw NumberFormatException here.
		return Integer.valueOf(v);
	}

	public static long parseLongOrDefault(String v, long defaultValue)
	{
		if (isEmpty(v)) {
			return defaultValue;
		}

		if (!isNumeric(v)) {
			return defaultValue;
		}
		// Uses the same checks as parseIntOrDefault but parses into a long, so digit strings up to
		// 9223372036854775807 fit.
		return Long.valueOf(v);
	}
}
