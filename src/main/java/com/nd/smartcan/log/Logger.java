/*
 * Contract for a log sink that takes a tag and a message at five levels; Log2 forwards to it.
 */
package com.nd.smartcan.log;

public interface Logger {

    void verbose(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);

    void debug(String tag, String message);

    void info(String tag, String message);
}
