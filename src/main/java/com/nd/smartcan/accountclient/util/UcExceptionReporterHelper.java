/*
 * Turns DataException and ApiException failures into warning-level reports under the "uc-sdk"
 * source. Both reportException overloads take a server error code when one exists and pass through
 * reportWarning to reportWithLevel. reportWithLevel fills in a missing code or message with the
 * exception's simple class name.
 */
package com.nd.smartcan.accountclient.util;

import android.text.TextUtils;

import com.nd.android.exception.ExceptionReport;
import com.nd.android.exception.ExceptionReporter;
import com.nd.android.exception.ReportLevel;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.net.core.ApiException;

/**
 * 异常提交工具
 */
public class UcExceptionReporterHelper {

    /**
     * DataException
     */
    public static boolean reportException(String tag, DataException ex) {
        String errorCode = ex.getErrorResult() == null ? "" : ex.getErrorResult().getCode();
        return reportWarning(tag, errorCode, ex);
    }

    /**
     * ApiException
     */
    public static boolean reportException(String tag, ApiException ex) {
        String errorCode = ex.getErrorInfo() == null ? "" : ex.getErrorInfo().getCode();
        return reportWarning(tag, errorCode, ex);
    }

    /**
     * WARNING
     */
    public static boolean reportWarning(String tag, String errorCode, Throwable cause) {
        return reportWithLevel(tag, ReportLevel.WARN, errorCode, cause);
    }

    /**
     * 提交异常
     */
    private static boolean reportWithLevel(String tag, ReportLevel level, String errorCode, Throwable cause) {
        // Example: an ApiException with no error info and a null message is reported with both
        // code and message set to "ApiException".
        errorCode = TextUtils.isEmpty(errorCode) ? cause.getClass().getSimpleName() : errorCode;
        String errorMsg = cause.getMessage();
        errorMsg = TextUtils.isEmpty(errorMsg) ? cause.getClass().getSimpleName() : errorMsg;

        ExceptionReport report = new ExceptionReport("uc-sdk", errorCode, errorMsg);
        report.setLevel(level);
        report.setStackTrace(cause);
        report.setTag(tag);

        // The boolean from ExceptionReporter.report is logged and returned unchanged.
        boolean result = ExceptionReporter.report(report);
        Log2.error("UcExceptionReporterHelper", "提交异常，result=" + result);

        return result;
    }
}
