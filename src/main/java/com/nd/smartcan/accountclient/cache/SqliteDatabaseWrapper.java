/*
 * Adapts an Android SQLiteDatabase to the SqlDatabase interface by forwarding each call with the
 * same arguments. execSQLWithArgs maps to execSQL with bind arguments, and insertWithConflict maps
 * to insertWithOnConflict. Transaction calls pass straight through, so callers must pair
 * beginTransaction with endTransaction as SQLiteDatabase requires. The wrapper has no close, so
 * the database stays open for as long as whoever opened it keeps it open.
 */
package com.nd.smartcan.accountclient.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.db.dict.SqlDatabase;

/**
 * 封装一个SqliteDatabase
 */
public class SqliteDatabaseWrapper implements SqlDatabase {
    private SQLiteDatabase database;

    public SqliteDatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }

    @Override
    public void execSQLWithArgs(String sql, Object[] args) throws SQLException {
        // The args fill the "?" placeholders in sql, and SQLiteDatabase throws SQLException on
        // invalid statements.
        database.execSQL(sql, args);
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted.
        return database.delete(tableName, whereClause, whereArgs);
    }

    @Override
    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(tableName, nullColumnHack, values);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public long insertWithConflict(String tableName, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        // conflictAlgorithm takes one of SQLiteDatabase's CONFLICT_ constants, which decides what
        // happens when a constraint is violated.
        return database.insertWithOnConflict(tableName, nullColumnHack, initialValues, conflictAlgorithm);
    }
}
