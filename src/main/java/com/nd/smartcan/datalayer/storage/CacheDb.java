/*
 * Lazily creates one shared DictSchemaManager for DbManager's database. execute passes dictionary
 * JSON to applyDictJson, which applies it to that database.
 */
package com.nd.smartcan.datalayer.storage;

import com.nd.smartcan.db.dict.DictSchemaManager;
import com.nd.smartcan.db.dict.SqlDatabase;

public class CacheDb {
	private static CacheDb instance = null;
	private DictSchemaManager database;
	
	private CacheDb(SqlDatabase db){
		this.database = DictSchemaManager.getInstance(db);
	}
	
	public static CacheDb getInstance(){
		if (instance == null){
			instance = new CacheDb(DbManager.getInstance().getDb());
		}
		return instance;
	}

	public void execute(String ddl){
		database.applyDictJson(ddl);
	}

}
