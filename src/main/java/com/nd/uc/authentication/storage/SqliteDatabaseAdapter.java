/*
 * Adapts an Android SQLiteDatabase to the SqlDatabase interface so that shared storage code can
 * use it. Every method forwards directly to the wrapped database; only execSQLWithArgs and
 * insertWithConflict map to differently named methods.
 */
package com.nd.uc.authentication.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.db.dict.SqlDatabase;

public class SqliteDatabaseAdapter implements SqlDatabase {

    /**
     * The adapter never opens or closes this database; its lifetime belongs to whoever supplied
     * it.
     */
    private SQLiteDatabase database;

    public SqliteDatabaseAdapter(SQLiteDatabase db) {
        this.database = db;
    }

    @Override
    public Cursor rawQuery(String query, String[] selectionArgs) {
        return database.rawQuery(query, selectionArgs);
    }

    @Override
    public void execSQLWithArgs(String sql, Object[] bindArgs) throws SQLException {
        database.execSQL(sql, bindArgs);
    }

    @Override
    public void execSQL(String query) {
        database.execSQL(query);
    }

    /**
     * Call these in order: begin, setTransactionSuccessful, end. endTransaction commits only if
     * setTransactionSuccessful was called after begin, and otherwise rolls back.
     */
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

    /**
     * A null or empty whereClause removes every row.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 on error.
        return database.insert(table, nullColumnHack, values);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy){
        // The caller must close the returned Cursor.
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    @Override
    public long insertWithConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

}
