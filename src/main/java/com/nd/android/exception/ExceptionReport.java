/*
 * Serializable record of one reported exception. Logger, error code and message are required and
 * fixed at construction. Stack trace, tag, level and extras are filled through setters before the
 * report is submitted and stored.
 */
package com.nd.android.exception;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

/**
 * 提交异常实体.
 */
public class ExceptionReport implements Serializable {

    /**
     * Defaults to WARN, so getLevelName returns "warn" unless setLevel is called.
     */
    private ReportLevel level = ReportLevel.WARN;
    private String stackTrace;
    private String logger;
    private String errorCode;
    private String message;
    private String tag;
    private Map<String, Object> extras;

    /**
     * 构造函数.
     *
     * @param logger    Logger name.
     * @param errorCode 错误码.
     * @param message   异常描述.
     */
    public ExceptionReport(String logger, String errorCode, String message) {
        // Blank means null or whitespace only, so " " is rejected just like null.
        if ((ExceptionReporterUtils.isBlank(logger)) || (ExceptionReporterUtils.isBlank(errorCode)) || (ExceptionReporterUtils.isBlank(message))) {
            throw new IllegalArgumentException("logger,errorCode,message不能为空");
        }
        this.logger = logger;
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * 根据异常获取异常堆栈信息
     *
     * @param e 异常
     */
    public void setStackTrace(Throwable e) {
        // Stores the text printStackTrace would print, including any causes; a null throwable
        // throws NullPointerException.
        this.stackTrace = formatStackTrace(e);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        // The first non-empty call keeps the caller's map itself. Later calls copy entries into
        // that map, overwriting equal keys and changing the first caller's map too.
        if ((this.extras == null) || (this.extras.size() == 0)) {
            this.extras = extras;
        } else {
            this.extras.putAll(extras);
        }
    }

    public String getLevelName() {
        return this.level.toString();
    }

    public void setLevel(ReportLevel level) {
        this.level = level;
    }

    public String getLogger() {
        return logger;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private String formatStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }

}
