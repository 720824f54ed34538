/*
 * Singleton SQLite helper for the local exception-report database. getInstance builds one helper
 * bound to the application context and returns it on every later call. Opening the database for
 * the first time runs onCreate, which creates the single report table.
 */
package com.nd.android.exception;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 异常上报的本地数据库, 保存待上报的异常记录
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "exception_report.db";

    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context outlives activities, so this process-wide helper does not
            // hold on to the caller's own context.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created at version 1, and the if-not-exists clause
     * makes a repeated call do nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 列的顺序与 ExceptionReporterUtils 中的 insert 语句一致
        db.execSQL("create table if not exists table_report_exception ("
                + "_id integer primary key autoincrement, tag text, error_code text, stack_trace text, "
                + "extras blob, level text, logger text, message text, save_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
