/*
 * Rate-limits reports with an in-memory list of recent submissions, and writes accepted reports
 * into a SQLite table on a background executor. submit decides acceptance and saveToDatabase then
 * stores the report. The pending list and executor are static state shared by every caller. Extras
 * are stored as Java-serialized bytes.
 */
package com.nd.android.exception;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 异常提交工具.
 */
public class ExceptionReporterUtils {

    /**
     * Created lazily as a cached thread pool by the first saveToDatabase call that finds it null.
     */
    private static Executor executor;

    /**
     * Each entry maps "time" to the acceptance time in milliseconds and "exception" to the report.
     */
    private static List<Map<String, Object>> pendingReports = new ArrayList<Map<String, Object>>();

    private static String reportUrl = "http://reports.example";

    private static int maxRecords = 300;

    private static int timeoutSeconds = 30;

    private static int reportCount = 0;

    public static boolean submit(ExceptionReport exception) {
        if (exception == null) {
            return false;
        }

        int exceptionCount = 5;

        // While fewer than five entries are pending, reports are accepted without expiring old
        // entries or counting duplicates.
        if (pendingReports.size() < exceptionCount) {
            recordCurrent(exception);
            return true;
        }
        boolean result = false;
        long now = System.currentTimeMillis();
        int sameOneMinuteReportCount = 0;
        // Removes entries older than one minute while counting recent ones that have the same
        // logger and error code.
        for (Iterator iterator = pendingReports.iterator(); iterator.hasNext(); ) {
            Map report = (Map) iterator.next();
            // Example: an entry from 70000 ms ago is removed, and one from 30000 ms ago is
            // compared.
            long delta = now - (Long) report.get("time");
            if (delta < 60000L) {
                String oldLogger = ((ExceptionReport) report.get("exception")).getLogger();
                String oldErrorCode = ((ExceptionReport) report.get("exception")).getErrorCode();
                if ((TextUtils.equals(oldLogger, exception.getLogger()))
                        && (TextUtils.equals(oldErrorCode, exception.getErrorCode()))) {
                    sameOneMinuteReportCount++;
                }
            } else {
                iterator.remove();
            }
        }

        // With fewer than five matching entries in the last minute a new report is added; with five
        // it is dropped.
        if (sameOneMinuteReportCount < 5) {
            addPending(exception, now);
            result = true;
        } else {
            Log.w("ExceptionReporterUtils", "同一个logger同一个error_code，一分钟内不得超过5个，否则就丢弃");
        }

        return result;
    }

    /**
     * 将异常保存到数据库
     *
     * @param context   上下文
     * @param exception 异常对象
     */
    public static void saveToDatabase(final Context context, final ExceptionReport exception) {
        if (context == null) {
            Log.e("ExceptionReporterUtils", "context 为空，无法存储异常信息");
            return;
        }
        if (exception == null) {
            Log.e("ExceptionReporterUtils", "exception 为空，无法存储异常信息");
            return;
        }
        if (executor == null) {
            Log.i("ExceptionReporterUtils", "未检测到外部传入的线程池，由异常服务自己创建线程池");
            executor = Executors.newCachedThreadPool();
        }

        // Runs on a pool thread, so the insert happens after this method returns, and any database
        // error surfaces only on that thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // Values fill the columns by position: a null first column, then tag, error code,
                // stack trace, serialized extras, level label, logger, message and the insert time
                // in milliseconds.
                database.execSQL("insert into table_report_exception values(null, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                exception.getTag(),
                                exception.getErrorCode(),
                                exception.getStackTrace(),
                                ExceptionReporterUtils.serialize(exception.getExtras()),
                                exception.getLevelName(),
                                exception.getLogger(),
                                exception.getMessage(),
                                System.currentTimeMillis()
                        });
            }
        });
    }

    public static void addPending(ExceptionReport exception, long time) {
        // Entries are removed only by the expiry pass in submit.
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("time", time);
        report.put("exception", exception);
        pendingReports.add(report);
    }

    public static void recordCurrent(ExceptionReport exception) {
        addPending(exception, System.currentTimeMillis());
    }

    /**
     * Map对象序列化为byte[]
     *
     * @param extras 附加信息
     * @return 序列化结果, 为空或失败时返回null
     */
    public static byte[] serialize(Map<String, Object> extras) {
        // Null or empty extras are stored as a null column rather than as an empty serialized map.
        if ((extras == null) || (extras.isEmpty())) {
            return null;
        }
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // A value that cannot be serialized throws an IOException here, before data is
            // assigned, so the method returns null.
            oos.writeObject(extras);
            oos.flush();
            data = baos.toByteArray();
            oos.close();
            baos.close();
        } catch (IOException e) {
            Log.w("ExceptionReporterUtils", "IOException, e = " + e.getMessage());
        }
        return data;
    }

    public static boolean isBlank(String str) {
        // Trims first, so whitespace-only strings count as blank.
        return (str == null) || (str.trim().length() == 0);
    }
}
