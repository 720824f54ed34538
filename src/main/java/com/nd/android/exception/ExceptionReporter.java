/*
 * Entry point that runs a report through the rate check and, only if it is accepted, queues it for
 * background database storage using the application context.
 */
package com.nd.android.exception;

import android.util.Log;

import com.nd.smartcan.frame.init.AppContext;

/**
 * 异常提交类.
 */
public class ExceptionReporter {

    /**
     * 通过频率限制检查后,在后台将异常实体存入数据库.
     *
     * @param exception 异常实体
     * @return 是否通过检查并提交存储
     */
    public static boolean report(ExceptionReport exception) {
        if (exception == null) {
            Log.w("ExceptionReporter", "参数 exception 不能为空");
            return false;
        }

        // The return value reflects only the rate check; storage happens later and its outcome is
        // not reported.
        boolean result = ExceptionReporterUtils.submit(exception);
        if (result) {
            ExceptionReporterUtils.saveToDatabase(AppContext.getContext(), exception);
        }
        return result;
    }

}
