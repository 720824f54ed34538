package com.nd.smartcan.db.dict;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

/**
 * SQL 数据库接口
 *
 */
public interface SqlDatabase {

    /**
     * 结束事务
     */
    void endTransaction();

    /**
     * 删除数据
     */
    int delete(String table, String where, String[] params);

    /**
     * 插入数据
     */
    long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * 在有冲突的情况下处理插入数据
     */
    long insertWithConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    /**
     * 执行查询
     */
    Cursor rawQuery(String sql, String[] args);

    /**
     * 执行一个query
     */
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    /**
     * 开启事务
     */
    void beginTransaction();

    /**
     * 执行sql语句
     */
    void execSQL(String ddl);

    /**
     * 执行sql语句，支持参数
     */
    void execSQLWithArgs(String sql, Object[] params) throws SQLException;

    /**
     * 标记事务成功
     */
    void setTransactionSuccessful();
}
