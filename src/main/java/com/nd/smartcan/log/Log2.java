/*
 * Routes all logging through one static, replaceable Logger. The Class-based overloads turn the
 * class into a short tag and call the String-tag methods, which forward to the current logger.
 */
package com.nd.smartcan.log;

public final class Log2 {

    /**
     * Replaced by setLogger; each later call goes to whichever logger was set last.
     */
    private static Logger logger = new DefaultLogger();

    public static void setLogger(Logger logger) {
        Log2.logger = logger;
    }

    public static void warn(Class<? extends Object> clazz, String msg) {
        warn(getSimpleTag(clazz), msg);
    }

    public static void info(Class<? extends Object> clazz, String msg) {
        info(getSimpleTag(clazz), msg);
    }

    public static void error(Class<? extends Object> clazz, String msg) {
        error(getSimpleTag(clazz), msg);
    }

    public static void debug(Class<? extends Object> clazz, String msg) {
        debug(getSimpleTag(clazz), msg);
    }

    /**
     * Keeps the text after the last dot of the binary name; for example,
     * com.nd.smartcan.json.MapHelper gives MapHelper. A nested class keeps its Outer$Inner form.
     */
    private static String getSimpleTag(Class<? extends Object> clazz) {
        String path = clazz.getName();
        int index = path.lastIndexOf('.');
        return path.substring(index + 1);
    }

    public static void verbose(String tag, String msg) {
        logger.verbose(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        logger.debug(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        logger.info(tag, msg);
    }

    public static void warn(String tag, String msg)
    {
        logger.warn(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        logger.error(tag, msg);
    }
}
