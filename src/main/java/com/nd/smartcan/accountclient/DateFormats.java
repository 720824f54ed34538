/*
 * Shared timestamp format with milliseconds and numeric zone offset.
 */
package com.nd.smartcan.accountclient;

import java.text.SimpleDateFormat;

public final class DateFormats {
	public static final SimpleDateFormat isoFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ");



}
