/*
 * Static logging front end shared by all callers. Each of the four methods forwards the tag and
 * message to the LogSink when the static sink field is non-null, and to Log2 otherwise.
 */
package com.nd.smartcan.net.core;

import com.nd.smartcan.log.Log2;

public final class Logger {
	
	private static LogSink sink;

	public static void info(final String tag, final String msg) {
		if (sink != null) {
			sink.info(tag, msg);
		} else {
			Log2.info(tag, msg);
		}
	}
	public static void error(final String tag, final String msg) {
		if (sink != null) {
			sink.error(tag, msg);
		} else {
			Log2.debug(tag, msg);
		}
	}
	public static void debug(final String tag, final String msg) {
		if (sink != null) {
			sink.debug(tag, msg);
		} else {
			Log2.warn(tag, msg);
		}
	}
	public static void warn(final String tag, final String msg) {
		if (sink != null) {
			sink.warn(tag, msg);
		} else {
			Log2.error(tag, msg);
		}
	}
}
