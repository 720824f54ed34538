/*
 * Static Android log helper that writes every message under the tag "DataTransfer". debug output
 * is dropped unless debugEnabled is set, and write drops all output when logEnabled is false. When
 * parameters are given, they are applied to the pattern with String.format.
 */
package com.nd.smartcan.logging.log2;

import android.util.Log;

public final class Logger {
	
	/**
	 * Both flags are volatile, so reads on any thread see the latest value; nothing in this class
	 * changes either flag.
	 */
	private static volatile boolean debugEnabled = false;
	private static volatile boolean logEnabled = true; 
	
	/**
	 * <p>
	 * 仅在Debug模式下处理日志。
	 * </p>
	 * @param pattern 要记录的内容 
	 * @param parameters 内容里面的参数
	 */
	public static void debug (final String pattern, final Object ... parameters)
	{
		if (debugEnabled)
		{
			write (Log.DEBUG, null, pattern, parameters) ;
		}
	}
	
	/**
	 * <p>处理警告日志。</p>
	 * @param pattern 要记录的内容 
	 * @param parameters 内容里面的参数
	 */
	public static void warn (final String pattern, final Object ... parameters)
	{
		write (Log.WARN, null, pattern, parameters) ;
	}

	private static void write (final int level, final Throwable throwable, final String pattern, final Object ... parameters)
	{ 
		if (!logEnabled)
		{
			return ;
		}
		
		String logpattern = pattern ;
		// With no parameters, the pattern is printed as it is, so a '%' in it is not read as a
		// format specifier.
		if (parameters.length > 0)
		{
			logpattern = String.format (pattern, parameters) ;
		}

		if (throwable != null)
		{
			// A throwable adds its stack trace on a new line after the text, and its message
			// stands in when the pattern is null.
			logpattern = String.format ("%1$s\n%2$s", logpattern == null ? throwable.getMessage () : logpattern, Log.getStackTraceString (throwable)) ;
		}
		Log.println (level, "DataTransfer", logpattern) ;
	}
}
