/*
 * Receiver for Logger's tagged messages, used in place of Log2 when present.
 */
package com.nd.smartcan.net.core;

public interface LogSink {
	void info(String tag, String msg);
	void warn(String tag, String msg);
	void debug(String tag, String msg);
	void error(String tag, String msg);
}
