/*
 * Percent-encodes a string with Android's Uri.encode, turning any failure into a DataException
 * with code 1000 and the original message.
 */
package com.nd.smartcan.api.util;

import android.net.Uri;

import com.nd.smartcan.frame.exception.DataException;

public final class UrlUtil {
	private UrlUtil() {}
	public static final String TAG = "b";

	/**
	 * 对传入的字符串进行URL编码
	 * @return 编码后的字符串
	 */
	public static String encodeUrl(String source) throws DataException {
		try {
			return Uri.encode(source, "UTF-8");
		} catch (Exception e) {
			throw new DataException(1000, "Uri.encode, " + e.getMessage());
		}
	}
}
