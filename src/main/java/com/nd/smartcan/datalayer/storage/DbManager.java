package com.nd.smartcan.datalayer.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.nd.smartcan.db.dict.SqlDatabase;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.manager.SmartCanManager;

@SuppressLint("DefaultLocale")
public class DbManager {
	private SqliteDbAdapter cacheDb = null;
	private static DbManager instance = null;

	private DbManager(){
		Log2.error("DbManager", "--------------------------initial default cacheDb--------------------------"+Build.MODEL);
		// The helper's onCreate and onUpgrade are empty, so opening creates or opens the file
		// without adding tables. The version is Integer.MAX_VALUE, so no other version passed here
		// can be higher.
		OpenHelper openHelper = new OpenHelper(SmartCanManager.getInstance().
				getApplication().getApplicationContext(), "datalayer.db", null, Integer.MAX_VALUE);
		try{
			/**
			 * 先试试以可写的方式打开
			 */
			cacheDb = new SqliteDbAdapter(openHelper.getWritableDatabase());
		}catch (SQLiteException e){
			try{
				/**
				 * 再以只读方式打开
				 */
				cacheDb = new SqliteDbAdapter(openHelper.getReadableDatabase());
			}catch (SQLiteException e2){
				Log2.verbose("DbManager", " 打开非加密数据库异常" + e2.getMessage());
			}
		}
	}

	public static DbManager getInstance(){
		if (instance == null){
			// The null check is repeated inside the lock so that two threads racing past the first
			// check build only one DbManager.
			synchronized (DbManager.class) {
				if (instance == null) {
					instance = new DbManager();	
				}
			}
		}
		return instance;
	}
	
	public SqlDatabase getDb(){		
		return cacheDb;
	}
	
	/**
	 * check if a table has a column
	 */
	public static boolean hasColumn(SqlDatabase db,String tableName,String columnName){
        // single quotes are doubled so the name stays inside the SQL string literal
        Cursor c = db.rawQuery("PRAGMA table_info('" + String.valueOf(tableName).replace("'", "''") + "')", null);
        if (c!=null){
			try{
	            int nameColumnIndex = c.getColumnIndex("name");
	            while(c.moveToNext()) {
	                String name = c.getString(nameColumnIndex);
	                if (StringUtils.equalsIgnoreCase(name, columnName)){
	                	return true;
	                }
	            }
			}finally{
				c.close();
			}
        }
        return false;
	}
	
    /**
     * 判断数据库是否有指定的表
     */
    public boolean hasTable(String key)
    {
        // single quotes are doubled so the name stays inside the SQL string literal
        Cursor cursor = cacheDb.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name='" + String.valueOf(key).replace("'", "''") + "'", null);
        
        // Only a readable count of zero means the table is absent; a null cursor or a non-zero
        // count both report it as present.
        if ((cursor != null)&&(cursor.moveToFirst())&&(0 == cursor.getInt(0)))
        {
            cursor.close();
            Log2.info(DbManager.class, "no table:"+key);
            return false;
        }
        if (cursor != null)
        {
            cursor.close();

        }
        Log2.info(DbManager.class, "has table:"+key);
        return true;
    }
	
	private static class OpenHelper extends SQLiteOpenHelper{

		/**
		 * 构造函数
		 */
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
		
	}
}
