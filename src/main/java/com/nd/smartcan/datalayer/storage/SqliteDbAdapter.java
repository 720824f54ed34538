/*
 * Adapts an Android SQLiteDatabase to the SqlDatabase interface, so the storage classes can run
 * raw queries, statements, transactions, inserts, deletes and table queries through one type.
 * Every method passes its arguments straight to the wrapped database, so results, exceptions and
 * transaction rules are those of SQLiteDatabase.
 */
package com.nd.smartcan.datalayer.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.db.dict.SqlDatabase;

public final class SqliteDbAdapter implements SqlDatabase {

	private SQLiteDatabase database = null;

	public SqliteDbAdapter(SQLiteDatabase sqLiteDatabase) {
		// Rejecting null means every adapter holds a database, which is why DbManager builds one
		// only after a successful open.
		if(sqLiteDatabase == null){
			throw new IllegalStateException("初始化过程，一定要有一个db不能为空");
		}
		this.database = sqLiteDatabase;
	}
	
	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return this.database.rawQuery(sql, selectionArgs);
		
	}

	@Override
	public void execSQLWithArgs(String sql, Object[] args)
			throws SQLException {
		database.execSQL(sql, args);
	}

	@Override
	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	@Override
	public void beginTransaction() {
		// Callers pair this with endTransaction and call setTransactionSuccessful first; ending
		// without it rolls the changes back.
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
	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {

		return database.insert(table, nullColumnHack, values);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {

		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public long insertWithConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
		// Returns the new row id, or -1 when the insert fails under the given conflict algorithm.
		return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
	}
}
