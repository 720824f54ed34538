package com.nd.smartcan.log;

/**
 * Backend that Log2 forwards every call to. Swap it in with Log2.setLogger.
 */
public interface Logger {

    void verbose(String tag, String error);

    void warn2(String tag, String error);

    void error2(String tag, String error);

    void debug2(String tag, String error);

    void info2(String tag, String error);
}
