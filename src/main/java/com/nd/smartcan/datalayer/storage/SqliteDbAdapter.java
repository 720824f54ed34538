package com.nd.smartcan.datalayer.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.db.dict.SqlDatabase;

public final class SqliteDbAdapter implements SqlDatabase {

	private SQLiteDatabase database = null;

	public SqliteDbAdapter(SQLiteDatabase sqLiteDatabase) {
		if(sqLiteDatabase == null){
			throw new IllegalStateException("初始化过程，一定要有一个db不能为空");
		}
		this.database = sqLiteDatabase;
	}
	
	@Override
	public Cursor rawQuery(String sql, String[] arg1) {
		return this.database.rawQuery(sql, arg1);
		
	}

	@Override
	public void execSQLWithArgs(String sql, Object[] args)
			throws SQLException {
		database.execSQL(sql, args);
	}

	@Override
	public void execSQL(String s) {
		database.execSQL(s);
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
	public int delete(String arg0, String arg1, String[] arg2) {
		return database.delete(arg0, arg1, arg2);
	}

	@Override
	public long insert(String table, String arg01, ContentValues arg2) {

		return database.insert(table, arg01, arg2);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {

		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public long insertWithConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
		return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
	}
}
