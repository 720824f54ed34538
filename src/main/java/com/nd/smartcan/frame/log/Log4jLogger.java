/*
 * Adapts the smartcan Logger interface to log4j. Each call looks up the log4j logger named by the
 * tag and logs at the matching level; verbose has no log4j level of its own and maps to trace.
 */
package com.nd.smartcan.frame.log;

import com.nd.smartcan.log.Logger;

import org.apache.log4j.LogManager;

public class Log4jLogger implements Logger {

	@Override
	public void warn(String tag, String message) {
		// The logger is looked up by tag on every call; LogManager returns the same logger for the
		// same name.
		LogManager.getLogger(tag).warn(message);
		
	}

	@Override
	public void info(String tag, String message) {
		LogManager.getLogger(tag).info(message);
	}

	@Override
	public void error(String tag, String message) {
		LogManager.getLogger(tag).error(message);
	}

	@Override
	public void verbose(String tag, String message) {
		LogManager.getLogger(tag).trace(message);
	}

	@Override
	public void debug(String tag, String message) {
		LogManager.getLogger(tag).debug(message);
	}

}
