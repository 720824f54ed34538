/*
 * Keeps a local SQLite cache of API responses. Single responses go into cp_detail_cache, keyed by
 * request string and member. List responses are stored as one master row per request, last_seq and
 * page, plus link rows that point into per-API row tables, which are created and widened on demand
 * from the shape of incoming rows. Writes enter through updateDetailCache and updateListCache,
 * directly or on an AsyncTask. Reads go through the getDetail*, getList* and queryRows methods,
 * which all decode values in fillRows. Most public methods serialize on one ReentrantLock and
 * filter by the session-derived member id and entityId; purgeExpired later deletes stale masters,
 * links, detail rows and unreferenced list rows.
 */
package com.nd.smartcan.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.crypto.CodecUtils;
import com.nd.smartcan.db.dict.SqlDatabase;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.JsonUtils;
import com.nd.smartcan.json.MapHelper;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datalayer.storage.CacheDb;
import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.datalayer.util.DbUtil;
import com.nd.smartcan.datalayer.util.SdkRegistry;
import com.nd.smartcan.net.core.ClientResourceUtils;
import com.nd.smartcan.net.core.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/***
 * 缓存数据操作类.
 */

@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public final class RequestCache {
	// Column names that callers pass as fieldName to getDetailFieldByKey and getListField. They
	// are spliced into SQL text, so each must name a real column of cp_detail_cache or
	// cp_list_request_mstr.
	public static String DATA_FIELD = "data";
	public static String TICK_FIELD = "tick";
	public static String GLOBAL_FIELD = "global";
	public static String EXPIRE_FIELD = "expire";
    
    
	// Lazily created by getInstance, which always builds it with entityId 0.
	private static RequestCache instance;	
	// Written into the entity_id and _entity_id columns and used in WHERE clauses, so rows written
	// by one entityId are invisible to lookups made with another.
	private int entityId = 0;
	
	private RequestCache(int entityId)
	{
		this.entityId = entityId;
		// The JSON array handed to CacheDb.execute describes the bookkeeping tables. Each entry
		// has a version, [name, type, default] column triples and optional indexes.
		// cp_list_request_mstr holds one row per list page, cp_list_requestd_det links a master
		// req to cached row seqs with a list_order, cp_detail_cache holds single responses with
		// primary key (request, member_id), and cp_req_dict records the key field per API.
		CacheDb db = CacheDb.getInstance();
		
		db.execute("[\n " +
				"{\"table_name\":\"cp_list_request_mstr\",\n   \"version\":20141216,\n   \"columns\":[\n\t[\"req\",\"AUTOINCREMENT\",\"0\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"request\",\"varchar\",\"''\"],\n\t[\"page\",\"int\",\"0\"],\n\t[\"last_seq\",\"varchar\",\"0\"],\n\t[\"global\",\"varchar\",\"0\"],\n\t[\"expire\",\"int\",\"0\"],\n\t[\"tick\",\"int\",\"0\"],\n\t[\"_member_id\",\"int\",\"0\"]\n\t],\n   \"index\":[\n        {\"name\":\"list_request_cache\",\n        \"version\":20140610,\n        \"columns\":\"entity_id,api_ns,api_name\"\n        },\n        {\"name\":\"list_request_expire\",\n        \"version\":20140610,\n        \"columns\":\"expire\"\n        },\n        {\"name\":\"list_request_key\",\n        \"version\":20130523,\n        \"columns\":\"request\"\n        }\n        ]\n  },\n " +
				"{\"table_name\":\"cp_list_requestd_det\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"request_seq\",\"int\",\"0\"],\n\t[\"cache_seq\",\"int\",\"0\"],\n\t[\"list_order\",\"int\",\"0\"],\n\t[\"primary key\",\"request_seq,cache_seq\",\"\"]\n\t]\n  },\n " +
				"{\"table_name\":\"cp_detail_cache\",\n   \"version\":20140616,\n   \"columns\":[\n\t[\"request\",\"varchar\",\"''\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"member_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"key\",\"int\",\"0\"],\n\t[\"data\",\"text\",\"''\"],\n\t[\"expire\",\"int\",\"0\"],\n\t[\"tick\",\"int\",\"0\"],\n\t[\"primary key\",\"request,member_id\",\"\"]\n\t],\n   \"index\":[\n        {\"name\":\"detail_cache_key\",\n        \"version\":20140523,\n        \"columns\":\"entity_id,api_ns,api_name,key\"\n        },\n        {\"name\":\"detail_cache_expire\",\n        \"version\":20140523,\n        \"columns\":\"expire\"\n        }\n        ]\n  },\n " +
				"{\"table_name\":\"cp_req_dict\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"key_field\",\"varchar\",\"''\"],\n\t[\"primary key\",\"api_ns,api_name\",\"\"]\n\t]\n  },\n " +
				"{\"table_name\":\"cp_inform\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"param\",\"varchar\",\"''\"],\n\t[\"primary key\",\"entity_id,api_ns,api_name\",\"\"]\n\t]\n  },\n " +
				"{\"table_name\":\"addOns\",\n   \"version\":20170804,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"name\",\"varchar\",\"''\"],\n\t[\"local_version\",\"varchar\",\"''\"],\n\t[\"latest_version\",\"varchar\",\"''\"],\n\t[\"base_url\",\"varchar\",\"''\"],\n\t[\"stat\",\"int\",\"0\"],\n\t[\"autoinstall\",\"int\",\"0\"],\n\t[\"initialized\",\"int\",\"0\"],\n\t[\"addon_file\",\"varchar\",\"0\"],\n\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n\t]\n  },\n " +
				"{\"table_name\":\"keymap\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"plugin\",\"varchar\",\"''\"],\n\t[\"key\",\"varchar\",\"''\"],\n\t[\"value\",\"varchar\",\"''\"],\n\t[\"primary key\",\"entity_id,plugin,key\",\"\"]\n\t]\n  },\n " +
				"{\"table_name\":\"pendingRequest_mstr\",\n   \"version\":20170804,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"cp_api_ns\",\"varchar\",\"''\"],\n\t[\"cp_api_name\",\"varchar\",\"''\"],\n\t[\"needLogin\",\"int\",\"0\"],\n\t[\"member_id\",\"int\",\"0\"]\n\t],\n   \"index\":[\n        {\"name\":\"pendingRequest_index\",\n        \"version\":20170804,\n        \"columns\":\"entity_id,api_ns,api_name\"\n        }\n        ]\n\n  },\n " +
				"{\"table_name\":\"pendingRequest_det\",\n   \"version\":20170804,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"pendingType\",\"int\",\"''\"],\n\t[\"key\",\"varchar\",\"'0'\"],\n\t[\"ref\",\"varchar\",\"''\"],\n\t[\"url\",\"varchar\",\"''\"],\n\t[\"fields\",\"text\",\"''\"],\n\t[\"method\",\"varchar\",\"''\"],\n\t[\"deleted\",\"int\",\"0\"],\n\t[\"options\",\"text\",\"''\"],\n\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n\t]\n  }\n"
				+"]\n\n");
	}
	
	// Serializes database access across callers, including the AsyncTask background threads.
	// deleteListRequest, getFieldValue and countRows do not take it themselves.
	final Lock lock = new ReentrantLock();
	/**
	 * 获取单例实例
	 */
	public static RequestCache getInstance()
	{
		// The first check skips synchronization once the instance exists. The second check, made
		// under the class lock, stops two racing threads from both constructing an instance and
		// both running the schema setup.
		if (instance == null)
		{
			synchronized (RequestCache.class)
			{
				if (instance == null)
				{
					instance = new RequestCache(0);
				}
			}
		}
		return instance;
	}
	// Fetched from DbManager on every call, so each statement runs on whatever database DbManager
	// holds at that moment.
	private SqlDatabase getDb()
	{
		return DbManager.getInstance().getDb();
	}
	
	// Turns a lifetime in seconds into an absolute Unix time in seconds. For example, with now at
	// 1,000,000,000 s and expire 3600, the result is 1,000,003,600. An expire of 0 yields now,
	// which isExpiredTime already treats as expired.
	public long computeExpire(long expire) {
		return System.currentTimeMillis() / 1000 + expire;
	}

	/**
	 * 更新详细缓存
	 */
	public void updateDetailCache(String request, CacheRequest cacheRequest, String key, String data, long expire, long tick) {
		
		// Failures are only logged, so the caller cannot tell whether the row was stored.
		lock.lock();
		long etime = computeExpire(expire);
		try {
			// Argument order must match the column list in the statement below. A null
			// cacheRequest throws here and is swallowed by the catch.
			Object[] bindArgs = { request, entityId, getMemberId(), cacheRequest.name, cacheRequest.value, key, data, etime, tick };
			// Because the primary key is (request, member_id), "replace into" overwrites any
			// earlier entry for the same request and member instead of adding a second row.
			String sql = "replace into cp_detail_cache (request,entity_id,member_id,api_ns,api_name,key,data,expire,tick) values(?,?,?,?,?,?,?,?,?)";
			getDb().execSQLWithArgs(sql, bindArgs);
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
	}
	
	@TargetApi(3)
	public void updateDetailCacheAsync(final String request, final CacheRequest cacheRequest, final String key, final String data, final long expire, final long tick) {
		// Runs updateDetailCache on a background AsyncTask and returns at once. There is no
		// callback, so a read made right after this call may still see the old value.
		new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				try
				{
					updateDetailCache(request, cacheRequest, key, data, expire, tick);
				}
				catch(Exception e)
				{
					Logger.error(getClass().getSimpleName(),"getDb().updateDetailCache() error 不影响使用" + e.getMessage());
				}
				return null;
			}}
			
		.execute();
	}
	
	


	// Stores one page of list results. It refreshes or creates the master row for (request,
	// lastSeq, page, member), upserts every row into the per-API table, and links each row to the
	// master in arrival order. Schema creation, column additions and the unique key index are all
	// driven by the first row.
	public void updateListCache(String request, CacheRequest cacheRequest, List<Object> datas, Map<String, Object> global, Map<String, Object> options) {
	
		// Missing options fall back to defaults: expire, tick and page become 0, and lastSeq
		// becomes "".
		long expire = MapHelper.getLong(options, "expire", 0L);
		long tick = MapHelper.getLong(options, "tick", 0L);
		int page = MapHelper.getInt(options, "page", 0);
		String lastIndex = MapHelper.getString(options, "lastSeq", "");
		// options must contain incrementMode as a Boolean. If the key is absent, unboxing null
		// throws NullPointerException before the lock is taken.
		boolean incrementMode = (Boolean) options.get("incrementMode");
		// In increment mode every call targets the same master row (last_seq "", page 0), so new
		// rows accumulate there instead of forming separate pages.
		if (incrementMode) {
			lastIndex = "";
			page = 0;
		}
		
		String keyField = MapHelper.getString(options, "keyField", "");
		String sortField = MapHelper.getString(options, "sortField", "");
		// This mutates the caller's global map. For example, sortField "id" with a last row {id:
		// 42} stores "42". An empty sortField or an empty datas list stores "".
		global.put("_last_seq", StringUtils.isEmpty(sortField) || datas.size() == 0 ? "" : MapHelper.getString((Map)datas.get(datas.size() - 1), sortField, "0"));
	
		String globalStr = null;
		try {
			// If serialization fails, globalStr stays null and that null is what gets written to
			// the global column.
			globalStr = JsonUtils.mapToJson(global);
		} catch (IOException e) {
			Log2.debug(getClass(), "updateListCache IOException：" + e.getMessage());
		}
		lock.lock();
		long etime = computeExpire(expire);
		try {
			int req = 0;
			// A full reload of page 0 deletes every page of this request for this member, so pages
			// left over from an older fetch cannot mix with the new one.
			if (!incrementMode && page == 0)
				deleteListRequest(request);

			String sql = "select req from cp_list_request_mstr where request=? and last_seq=? and page=? and _member_id=?";
			Cursor cursor = getDb().rawQuery(sql, new String[] { request, lastIndex, String.valueOf(page), getMemberId() });
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					req = cursor.getInt(cursor.getColumnIndex("req"));

					// On a normal reload, the existing master keeps its req but its metadata is
					// refreshed and its links are cleared so list_order starts over. In increment
					// mode the old links stay, and this call's links are numbered from 0 again.
					if (!incrementMode) {
						Object[] bindArgs1 = { cacheRequest.name, cacheRequest.value, etime, tick, globalStr, request, lastIndex, page };
						sql = "update cp_list_request_mstr set api_ns=?,api_name=?,expire=?,tick=?,global=? where request=? and last_seq=? and page=? ";
						getDb().execSQLWithArgs(sql, bindArgs1);

						sql = "delete from cp_list_requestd_det where request_seq=" + req;
						getDb().execSQL(sql);
					}
				}
				else
				{
					// A master created in increment mode stores tick 0 no matter what tick was
					// passed in.
					if (incrementMode)
						tick = 0;
					Object[] bindArgs1 = { request, lastIndex, page, entityId, cacheRequest.name, cacheRequest.value, etime, tick, globalStr, getMemberId() };
					sql = "insert into cp_list_request_mstr (request,last_seq,page,entity_id,api_ns,api_name,expire,tick,global,_member_id) values(?,?,?,?,?,?,?,?,?,?)";
					getDb().execSQLWithArgs(sql, bindArgs1);

					// The master row is queried again to read the AUTOINCREMENT req of the row
					// just inserted. If this lookup fails, req stays 0 and the links below attach
					// to request_seq 0.
					sql = "select req from cp_list_request_mstr where request=? and last_seq=? and page=? and _member_id=?";
					Cursor cursor1 = getDb().rawQuery(sql, new String[] { request, lastIndex, String.valueOf(page), getMemberId() });
					if (cursor1 != null)
					{
						if (cursor1.moveToFirst())
							req = cursor1.getInt(cursor1.getColumnIndex("req"));
						cursor1.close();
					}
				}

				cursor.close();
			}
			// The transaction is opened only when datas is non-null, and finally ends it under the
			// same test, so both conditions must change together. The inner try/catch in finally
			// absorbs endTransaction errors, including the case where an exception was thrown
			// before beginTransaction ran.
			if (datas != null) {
				List<String> encryptFields = (List<String>) MapHelper.getObject(options, "encrypt");
				getDb().beginTransaction();
				String[] columns = null;
				int listOrder = 0;
				for (int index = 0; index < datas.size(); index++) {
					Map<String, Object> row = (Map<String, Object>) datas.get(index);
					// Every row carries an _encrypt column. upsertRow replaces its value with a
					// bitmask, built by DbUtil.toBitmask, marking which columns hold encrypted
					// data.
					row.put("_encrypt", 0);
					// Only the first row shapes the schema and the columns snapshot. A later row
					// with extra keys makes upsertRow throw SQLiteException, and
					// upsertRowWithSchema then adds the missing columns from that row.
					if (index == 0) {
						ensureTable(cacheRequest, row, keyField, encryptFields);
						ensureIndex(cacheRequest, keyField);
						columns = getColumnNames(getTableName(cacheRequest));
					}
					// rowSeq is the row's _cache_seq, or 0 if both upsert attempts failed.
					int rowSeq = upsertRowWithSchema(row, cacheRequest, keyField, tick, encryptFields, columns);
					// The count check skips a link that already exists, since (request_seq,
					// cache_seq) is the link table's primary key. A row that appears twice keeps
					// its first list_order, while listOrder still advances.
					String checkSQL = String.format("select count(*) from cp_list_requestd_det where request_seq=%1$d and cache_seq=%2$d", req, rowSeq);
					Cursor cursor1 = getDb().rawQuery(checkSQL, null);
					if (cursor1 != null) {
						cursor1.moveToNext();
						int cnt = cursor1.getInt(0);
						if (cnt == 0) {
							String insertSQL = "insert into cp_list_requestd_det (request_seq,cache_seq,list_order) values(?,?,?)";
							Object[] bindArgs2 = { req, rowSeq, listOrder };
							getDb().execSQLWithArgs(insertSQL, bindArgs2);
						}
						cursor1.close();

						listOrder += 1;
					}
				}

				// Reached only when every row has been processed. Any exception jumps to the catch
				// before this call, and endTransaction in finally then closes the transaction.
				getDb().setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "updateListCache：" + e.getMessage());
		}finally {	
			if (datas != null)
			{
				try
				{
					getDb().endTransaction();
				}
				catch(Exception e)
				{
					Logger.error(getClass().getSimpleName(),"getDb().endTransaction() error 不影响使用" + e.getMessage());
				}
			}
			lock.unlock();
		}
	}
	
	@TargetApi(3)
	public void updateListCacheAsync(final String request, final CacheRequest cacheRequest, final List<Object> datas, final Map<String, Object> global, final Map<String, Object> options) {
		
		// Same fire-and-forget pattern as updateDetailCacheAsync. The datas, global and options
		// objects are mutated later on the background thread, so the caller should not reuse them
		// right away.
		new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				try
				{
					updateListCache(request, cacheRequest, datas,global,options);
				}
				catch(Exception e)
				{
					Logger.error(getClass().getSimpleName(),"getDb().updateListCache() error 不影响使用" + e.getMessage());
				}
				return null;
			}}
			
		.execute();
	}
	
	// Tries the upsert once, and on SQLiteException widens the table with this row's keys through
	// ensureTable and retries a single time. The second attempt's failure is printed and 0 is
	// returned. The columns snapshot passed in is not reread before the retry.
	private int upsertRowWithSchema(Map<String, Object> row, CacheRequest cacheRequest, String keyField, long tick, List<String> encryptFields, String[] columns) {
		String tableName = this.getTableName(cacheRequest);
		String originalTableName = tableName;

		try {
			return upsertRow(row, tick, tableName,  keyField, encryptFields, columns);
		} catch (SQLiteException e) {
			ensureTable(cacheRequest, row, keyField, encryptFields);
		}

		try {
			return upsertRow(row, tick, originalTableName, keyField, encryptFields, columns);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	// Returns the _cache_seq of the updated or inserted row. SQLiteException is rethrown so the
	// caller can add columns and retry; any other exception is logged and yields 0.
	private int upsertRow(Map<String, Object> row, long tick, String tableName, String keyField, List<String> encryptFields, String[] columns) throws SQLiteException {
		Set<String> fields = row.keySet();
		/** 序列化字典数据 */
		for (String k : fields) {
			Object v = row.get(k);
			// Lists are stored as JSON behind the "©©©" prefix and Maps behind "™™™™", and
			// fillRows strips these to parse them back. Replacing the value of an existing key
			// during keySet iteration is not a structural change, so the loop stays valid.
			if (!(v instanceof Map)) {
				if (v instanceof List<?>) {
					try {
						String json = JsonUtils.toJson(v);
						row.put(k, "©©©" + json);
					} catch (Exception e2) {
						row.put(k, v.toString());
						Log2.debug(this.getClass(), "" + e2.getMessage());
					}
				}
			} else {
				try {
					String json = JsonUtils.mapToJson((Map<String, Object>) v);
					row.put(k, "™™™™" + json);
				} catch (Exception e) {
					row.put(k, v.toString());
					Log2.debug(getClass(), "" + e.getMessage());
				}
			}
		}

		try {
			String key = "";
			Cursor c = null;
			// With a keyField, the row must hold a non-null value under it. Otherwise toString
			// throws NullPointerException, which the generic catch turns into a return of 0.
			if (!StringUtils.isEmpty(keyField)) {
				key = row.get(keyField).toString();
				String sql = String.format("select _cache_seq from %1$s where _entity_id=%2$d and %3$s=? and _member_id=?", tableName, entityId, quoteIdentifier(keyField));

				c = getDb().rawQuery(sql, new String[] { key, getMemberId() });
				if (c != null) {
					if (c.moveToFirst()) {
						int rowid = c.getInt(0);
						StringBuffer buffer = new StringBuffer();
						// Builds an update of the form set _member_id=...,_key=?, then one "col"=?
						// per field, then _tick. Slot 0 of bindArgs holds _key, which is why the
						// array has row.size() + 1 entries. For example, the row {id:5,
						// _encrypt:0} binds ["5", 5, mask].
						buffer.append(String.format("update %1$s set _member_id='%2$s',_key=?,", new Object[] { tableName, getMemberId() }));

						// 第一个参数绑定 _key
						Object[] bindArgs = new Object[row.size() + 1];
						bindArgs[0] = key;
						int index = 1;
						for (String colname : fields) {
							String columnName = toColumnName(colname);
							buffer.append(quoteIdentifier(columnName) + "=?,");
							// Fields named in encryptFields are encrypted with DbUtil.encrypt and
							// encoded with CodecUtils.encode. fillRows reverses this for columns
							// whose _encrypt mask bit is set.
							if (encryptFields != null && encryptFields.contains(colname))
								bindArgs[index] = CodecUtils.encode(DbUtil.encrypt(row.get(colname)));
							else if ("_encrypt".equals(colname))
								bindArgs[index] = DbUtil.toBitmask(columns, encryptFields);
							else
								bindArgs[index] = row.get(colname);
							index++;
						} 
						StringBuffer sb = buffer.append(String.format("_tick='%1$d' where _cache_seq=%2$d and _member_id='%3$s'", tick, rowid, getMemberId()));
						getDb().execSQLWithArgs(sb.toString(), bindArgs);
						c.close();
						return rowid;
					} 
					c.close();
				}
			} 

			// The insert path, reached when there is no keyField or no existing row matches. In
			// the no-keyField case _key is stored as "".
			StringBuffer buffer = new StringBuffer();
			buffer.append(String.format("insert into %1$s (_entity_id,_member_id,_key,", new Object[] { tableName }));

			StringBuffer buffers = new StringBuffer();
			// entityId and the member id are inlined as literals. Both loops below iterate the
			// same fields set, so column names and placeholders stay aligned.
			buffers.append(String.format(" values (%1$d,'%2$s',?,", new Object[] { entityId, getMemberId() }));

			// 第一个参数绑定 _key
			Object[] bindArgs = new Object[row.size() + 1];
			bindArgs[0] = key;
			int index = 1;
			for (String colname : fields) {
				String columnName = toColumnName(colname);
				buffer.append(quoteIdentifier(columnName) + ",");
				buffers.append("?,");
				if (encryptFields != null && encryptFields.contains(colname)) {
					bindArgs[index] = CodecUtils.encode(DbUtil.encrypt(row.get(colname)));
				} else if ("_encrypt".equals(colname)) {
					bindArgs[index] = DbUtil.toBitmask(columns, encryptFields);
				} else {
					bindArgs[index] = row.get(colname);
				} 
				index++;
			} 
			// _tick is always the last column, and its value is appended as a literal rather than
			// bound.
			buffer.append("_tick)");
			buffers.append(tick + ")");
			buffer.append(buffers);

			Log2.warn(getClass(), buffer.toString());
			getDb().execSQLWithArgs(buffer.toString(), bindArgs);
			// Because _cache_seq is INTEGER PRIMARY KEY, last_insert_rowid() is the new row's
			// _cache_seq. The FROM clause repeats that value once per table row, and only the
			// first one is read.
			String sql1 = "select last_insert_rowid() from " + tableName;
			c = getDb().rawQuery(sql1, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int rowid = c.getInt(0);
					
					c.close();
					return rowid;
				}
				c.close();
				Log2.info(getClass(), "no rowid found");
				return 0;
			}
			return 0;
		} 
		catch (SQLiteException e) {
			// Rethrown so upsertRowWithSchema can react to schema errors; the generic catch below
			// would otherwise swallow them.
			throw e;
		}
		catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
			return 0;
		} 
	}

	// Creates the per-API table with fixed bookkeeping columns (_cache_seq, _entity_id,
	// _member_id, _key, _last_update, _tick), followed by one nullable column per row key typed by
	// buildColumnTypes. It also adds a non-unique index on (_entity_id, _key, _member_id).
	private String createTableIfMissing(CacheRequest cacheRequest, Map<String, Object> row, String keyField) {
		String tableName = this.getTableName(cacheRequest);
		if (DbManager.getInstance().hasTable(tableName)) 
		{
			return tableName;
		}
		Map<String, String> types = this.buildColumnTypes(row);
		StringBuffer buffer = new StringBuffer();
		buffer.append(String.format("create table %1$s (_cache_seq INTEGER PRIMARY KEY AUTOINCREMENT ,_entity_id int not null default 0,_member_id int not null default 0,_key varchar not null default 0,_last_update timestamp not null default (datetime('now', 'localtime')),_tick int not null default 0,", new Object[] { tableName }));
		Set<String> keys = types.keySet();
		for (String column : keys) {
			buffer.append(String.format(" %1$s %2$s default null,", new Object[] { quoteIdentifier(column), types.get(column) }));
		}
		// Drops the trailing comma left by the column loop before closing the parenthesis.
		String sql = buffer.substring(0, buffer.length() - 1) + ")";
		Log2.warn(getClass(), sql);

		this.getDb().execSQL(sql);
		sql = "create index if not exists " + tableName + "_key on " + tableName + "(_entity_id,_key, _member_id)";
		Log2.warn(getClass(), sql);
		this.getDb().execSQL(sql);
		return tableName;
	}

	// Columns are only ever added, never dropped or retyped. A key whose value type later changes
	// keeps the column type from its first appearance.
	private String ensureTable(CacheRequest cacheRequest, Map<String, Object> row, String keyField, List<String> encryptFields) {
		String tableName = this.getTableName(cacheRequest);
		if (!DbManager.getInstance().hasTable(tableName)) {
			return this.createTableIfMissing(cacheRequest, row, keyField);
		}
		Map<String, String> types = this.buildColumnTypes(row);
		Set<String> keys = types.keySet();
		Map<String, String> keyMap = buildKeyMap(encryptFields);
		for (String column : keys) {
			// types holds names already converted by toColumnName, so "a.b" is checked and added
			// as "a__b".
			if (!DbManager.hasColumn(getDb(), tableName, column)) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("alter table " + tableName + " add ");
				buffer.append(quoteIdentifier(column) + " ");
				buffer.append(types.get(column) + " default null");
				Log2.error(getClass(), buffer.toString());
				this.getDb().execSQL(buffer.toString());

				// The encryptFields set is passed as keyMap. alterColumnNotNull acts only on
				// non-varchar columns named in it.
				alterColumnNotNull(tableName, column, keyMap, types.get(column));
			}
		}

		return tableName;
	}

	// Maintains a unique index on (_entity_id, key column, _member_id), named for example
	// cache_ns_api_i_id for table cache_ns_api and keyField id. An existing index whose SQL ends
	// in ", _member_id)" is taken as already current.
	private void ensureIndex(CacheRequest cacheRequest, String keyField) {
		if (StringUtils.isEmpty(keyField)) {
			return;
		}
		String tableName = this.getTableName(cacheRequest);
		String indexName = tableName + "_i_" + keyField;
		String origSQL = "";
		origSQL = getIndexSql(indexName, tableName);
		if (!TextUtils.isEmpty(origSQL) && origSQL.toLowerCase().endsWith(", _member_id)")) {
			return;
		}
		// If the stored key field differs from the new one, all rows of this entity are deleted
		// and cp_req_dict is updated. cp_req_dict is written only on this path, so when no key
		// field was stored before, no entry is recorded.
		String oldKeyField = getKeyField(cacheRequest);
		
		if (!StringUtils.isEmpty(oldKeyField)) {
			// The old index is dropped first so the unique index can be rebuilt for the current
			// key column.
			String sql = "drop index if exists " + quoteIdentifier(tableName + "_i_" + oldKeyField);
			getDb().execSQL(sql);
			if (!keyField.equalsIgnoreCase(oldKeyField)) {
				sql = String.format("delete from %1$s where _entity_id=%2$d ", new Object[] { tableName, entityId });
				getDb().execSQL(sql);
				sql = "replace into cp_req_dict(api_ns,api_name,key_field) values(?,?,?) ";
				Object[] bindArgs = new Object[] { cacheRequest.name, cacheRequest.value, keyField };
				getDb().execSQLWithArgs(sql, bindArgs);
			}
		}
		String createIndex = "create unique index if not exists " + quoteIdentifier(indexName) + " on " + tableName + "(_entity_id," + quoteIdentifier(keyField) + ", _member_id)";
		getDb().execSQL(createIndex);
	}

	// Returns "" when cp_req_dict has no entry for this API.
	private String getKeyField(CacheRequest cacheRequest) {
		String sql = "select key_field from cp_req_dict where api_ns=? and api_name=?";
		String keyField = "";
		Cursor c = getDb().rawQuery(sql, new String[] { cacheRequest.name, cacheRequest.value });
		if (c != null) {
			if (c.moveToNext()) {
				keyField = c.getString(0);			
				c.close();
				return keyField;
			}			
			c.close();
		}
		return "";
	}

	// Reads the index definition from sqlite_master and returns "" when there is none. The finally
	// block closes the cursor even on the early return.
	private String getIndexSql(String indexName, String tableName) {
	  String sql = "SELECT sql FROM sqlite_master WHERE type = 'index' and name = ? and tbl_name = ?";
	  String origSQL = "";
	  Cursor c = getDb().rawQuery(sql, new String[] { indexName, tableName });
	  if (c != null) {
	    try {
	      if (c.moveToFirst()) {
	    	  return c.getString(0);
	      }
	    } finally {
	      c.close();
	    }
	  }
	    return origSQL;
	}

	// Applies to every page of the request for the current member, not just one page.
	public void updateListTick(long tick, String request) {
		lock.lock();
		try {
			String sql = "update cp_list_request_mstr set tick=? where request=? and _member_id=?";
			getDb().execSQLWithArgs(sql, new Object[] { tick, request, getMemberId() });
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
	}
			
	// Updates every page row of the request, with no member filter.
	public void setListExpire(long expire, String request) {
	
		this.setExpire("cp_list_request_mstr", expire, request);
	}
	
	public void setDetailExpire(long expire, String request) 
	{
		
		setExpire("cp_detail_cache", expire, request);
	}

	// tableName is concatenated into the SQL and only ever receives the two fixed table names
	// above. The expire value is made absolute first.
	private void setExpire(String tableName, long expire, String request) {
		lock.lock();
		long etime = computeExpire(expire);
		try {
			String sql = "update " + tableName + " set expire=? where request=?";
			getDb().execSQLWithArgs(sql, new Object[] { etime, request });
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
	}
	
	// True only if a detail row exists for this request and the current member. Expiry is not
	// checked.
	public boolean hasDetailCache(String request)
	{
		lock.lock();
		boolean exists = false;
		try {
			String sql = "select count(*) from cp_detail_cache where request=? and member_id=?";
			Cursor cursor = getDb().rawQuery(sql, new String[] { request, getMemberId() });
			if (cursor != null)
			{
				if (cursor.moveToFirst()) {
					int cnt = cursor.getInt(0);
					if (cnt > 0)
						exists = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
		return exists;
	}
	
	// A time equal to now counts as expired. For example, 1,000 against now 1,000 returns true.
	public boolean isExpiredTime(long time) {
		long now = System.currentTimeMillis() / 1000;
		return time <= now;
	}  
	
	public boolean isRequestExpired(String request) {
		
		// A missing row leaves the lookup's initial "" in place. Long.valueOf("") then throws, and
		// the catch reports the request as expired.
		String dateString = this.getDetailFieldByKey(EXPIRE_FIELD, request, null, "0");
		if (dateString == null)
			return true;		
		try {
			return isExpiredTime(java.lang.Long.valueOf(dateString));
		} catch (Exception e) {
			return true;
		}
	}
	
	public String getDetailData(String request) {
		return this.getDetailField(DATA_FIELD, request);
	}

	public String getDetailField(String fieldName, String request) {
		return this.getDetailFieldByKey(fieldName, request, null, "0");
	}

	// Looks up by request when it is non-null, otherwise by (api_ns, api_name, key), in which case
	// cacheRequest must be non-null. fieldName is spliced into the SQL. Returns "" when no row
	// matches or an error occurs.
	public String getDetailFieldByKey(String fieldName, String request, CacheRequest cacheRequest, String key) {
		lock.lock();
		String data = "";
		try {
			String sql = "";
			String[] args;
			if (request!=null) {
				sql = "select " + fieldName + " from cp_detail_cache where request=? and member_id=?";
				args = new String[] { request, getMemberId() };
			} else {
				sql = "select " + fieldName + " from cp_detail_cache where api_ns=? and api_name=? and key=? and member_id=?";
				args = new String[] { cacheRequest.name, cacheRequest.value, key, getMemberId() };
			}
			Cursor cursor = getDb().rawQuery(sql, args);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					data = cursor.getString(cursor.getColumnIndex(fieldName));
				}

				cursor.close();
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
		return data;
	}

	// An exact match on request, lastSeq and page for the current member, ignoring expiry.
	public boolean hasListCache(String request, String lastSeq, int page) {
		lock.lock();
		boolean exists = false;
		try {
			String sql = "select count(*) from cp_list_request_mstr where request=? and last_seq=? and page=? and _member_id=?";
			Cursor cursor = getDb().rawQuery(sql, new String[] { request, lastSeq, String.valueOf(page), getMemberId() });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int cnt = cursor.getInt(0);
					if (cnt > 0) {
						exists = true;
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
		return exists;
	}

	// Checks only the first-page master row (last_seq "", page 0). An empty or unparseable value
	// counts as expired.
	public boolean isListExpired(String request) {
		String dateString = this.getListField(EXPIRE_FIELD,request,"", 0);
		if (StringUtils.isEmpty(dateString))
			return true;
		try 
		{
			return isExpiredTime(java.lang.Long.valueOf(dateString));
		} 
		catch (Exception e) 
		{
			return true;
		}
	}
	
	// Also reads the first-page master row only.
	public String getListTick(String request) {
		return this.getListField(TICK_FIELD,request,"", 0);
	}
	
	// fieldName is inserted with String.format, while the row filters are bound. Returns "" when
	// no row matches.
	public String getListField(String fieldName, String request, String lastSeq, int page)
	{
		lock.lock();
		String data = "";
		try {
			String sql = String.format("select %1$s from cp_list_request_mstr where request=? and last_seq=? and page=? and _member_id=?", fieldName);
			Log2.warn(getClass(), sql);
			Cursor cursor = getDb().rawQuery(sql, new String[] { request, lastSeq, String.valueOf(page), getMemberId() });
			if (cursor != null)
			{
				if (cursor.moveToFirst()) {
					data = cursor.getString(cursor.getColumnIndex(fieldName));
				}

				cursor.close();
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
		return data;
	}

	// Returns null when no global value is stored; otherwise parses the stored JSON back into a
	// map.
	public Map<String, Object> getListGlobal(String request, String lastSeq, int page) {
		Map<String, Object> map = null;
		String data = getListField(GLOBAL_FIELD, request, lastSeq, page);
		if (!StringUtils.isEmpty(data)) {
			JsonDocument doc = new JsonDocument(data);
			map = doc.toMap();
		}
		return map;
	}
	
	// Returns the linked rows of one master in list_order. If no master is found, rid is -1 and
	// the join returns nothing. A pageSize of 0 returns every linked row; otherwise the offset is
	// page * pageSize, so page 2 with pageSize 20 skips 40 links.
	public List<Map<String, Object>> getListPage(String request, CacheRequest cacheRequest, String lastSeq, int page, int pageSize)
	{		
		lock.lock();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			int rid = 0;
			String sql = "select req from cp_list_request_mstr where request=? and last_seq=? and page=? and _member_id=?";
			Cursor c = getDb().rawQuery(sql, new String[] { request, lastSeq, String.valueOf(page), getMemberId() });
			if (c != null) 
			{
				if (c.moveToFirst()) 
				{
					rid = c.getInt(c.getColumnIndex("req"));
				}
				else rid = -1;
				
				c.close();
			}
			else
				rid = 0;

			String tempSql = null;
			String tableName = getTableName(cacheRequest);
			if (tableExists(tableName)) {
				if (pageSize == 0) {
					tempSql = String.format("select %1$s.* from %2$s,cp_list_requestd_det where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order ", tableName, tableName, tableName, rid);
				} else {
					tempSql = String.format("select %1$s.* from %2$s,cp_list_requestd_det where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order limit %5$d offset %6$d", tableName, tableName, tableName, rid, pageSize, page * pageSize);
				}
				fillRows(rows, tempSql);
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}

		return rows;
	}
	
	// Decodes each cursor row into a map. The _encrypt integer becomes a binary string as long as
	// the column count, and a '1' at position i marks column i as encrypted. This relies on the
	// query returning columns in table order, as select * and table.* do, matching the order used
	// to build the mask.
	private void fillRows(List<Map<String, Object>> rows, String tempSql) throws IOException {
		Log2.warn(getClass(), tempSql);
		Cursor c = getDb().rawQuery(tempSql, null);
		if (c != null) {
			try {
				String[] colnames = c.getColumnNames();
				while (c.moveToNext()) {
					Map<String, Object> row = new HashMap<String, Object>();
					int encryptIndex = c.getColumnIndex("_encrypt");
					String mask = null;
					if (encryptIndex > -1) {
						int ivalue = c.getInt(encryptIndex);
						mask = DbUtil.toPaddedBinary(colnames.length, ivalue);
					}

					// The _encrypt column itself is left out of the result, and column names are
					// mapped back through fromColumnName, so "a__b" is returned as "a.b".
					for (int i = 0; i < colnames.length; i++) {
						String col = colnames[i];
						if (!"_encrypt".equals(col)) {
							String value = null;
							if (mask != null && '1' == mask.charAt(i)) {
								String tempValue = c.getString(c.getColumnIndex(col));
								if (tempValue != null) {
									byte[] encryptData = CodecUtils.decode(tempValue);
									value = DbUtil.decrypt(encryptData);
								} else
									value = null;
							} else {
								value = c.getString(c.getColumnIndex(col));
							}

							// 带前缀的值是序列化后的列表或字典
							if (value != null && value.startsWith("©©©")) {
								String data = value.substring("©©©".length());
								row.put(fromColumnName(col), JsonUtils.parseList(data));
							} else if (value != null && value.startsWith("™™™™")) {
								String data = value.substring("™™™™".length());
								row.put(fromColumnName(col), JsonUtils.parseMap(data));
							} else {
								row.put(fromColumnName(col), value);
							}
						}
					}
					rows.add(row);
				}
			} catch (Exception ex) {
				Log2.debug(getClass(), "catch Exception : " + ex.getMessage());
			} finally {
				c.close();
			}
		}
	}

	// keys is inserted verbatim as an SQL IN list, so the caller must pass quoted, comma-separated
	// values such as "'1','2'". Both the links for this request and the rows themselves are
	// removed.
	public void deleteListByKeys(String keys, String request, CacheRequest cacheRequest) {
		lock.lock();
		try {
			String tableName = getTableName(cacheRequest);
			if (tableExists(tableName)) {
				String sql = String.format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where request=?) and cache_seq in ( select _cache_seq from %1$s where _entity_id=%2$d and _key in (%3$s) )", tableName, entityId, keys);
				getDb().execSQLWithArgs(sql, new Object[] { request });
				sql = String.format("delete from %1$s where _entity_id=%2$d and _key in (%3$s) ", tableName, entityId, keys);
				getDb().execSQL(sql);
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	// Deletes the links first, because their subquery needs the master rows to still exist.
	// Reversing the order would leave orphaned links. The method does not lock; updateListCache
	// calls it while holding the lock.
	public void deleteListRequest(String request) {
		String sql = "delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where request=? and _member_id=?)";
		Object[] bindArgs = new Object[] { request, getMemberId() };
		Log2.warn(getClass(), "delete expire list cache : " + sql);
		getDb().execSQLWithArgs(sql, bindArgs);
		
		sql = "delete from cp_list_request_mstr where request=? and _member_id=?";
		Log2.warn(getClass(), "delete expire list cache : "+sql);
		getDb().execSQLWithArgs(sql, bindArgs);
	}
	
	// Deletes rows of this API's table that no remaining link from this entity's masters
	// references. It must run after the expired masters and their links are gone.
	private void purgeStaleRows(CacheRequest cacheRequest, int entityId) {
		String tableName = getTableName(cacheRequest);
		if (tableExists(tableName)) {
			String sql = String.format("delete from %1$s where _entity_id=%2$d and _cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entity_id=%3$d and request_seq=cp_list_request_mstr.req and api_ns=? and api_name=?)", tableName, entityId, entityId);
			getDb().execSQLWithArgs(sql, new Object[] { cacheRequest.name, cacheRequest.value });
		}
	}

	public void purgeExpired() {
		lock.lock();
		// 30 天前
		long expire = System.currentTimeMillis() / 1000 - 2592000;
		CacheRequest cacheRequest = null;
		try {
			String sql = "select req,entity_id, api_ns, api_name from cp_list_request_mstr where expire<" + expire;
			Cursor cursor = getDb().rawQuery(sql, null);
			// One CacheRequest is reused, and its name and value are overwritten for each expired
			// master before purgeStaleRows derives the table name from it.
			cacheRequest = new CacheRequest();
			if (cursor != null)
			{
				while (cursor.moveToNext()) {
					int req = cursor.getInt(cursor.getColumnIndex("req"));
					int entityId = cursor.getInt(cursor.getColumnIndex("entity_id"));
					cacheRequest.name = cursor.getString(cursor.getColumnIndex("api_ns"));
					cacheRequest.value = cursor.getString(cursor.getColumnIndex("api_name"));
					sql = "delete from cp_list_requestd_det where request_seq=%1$d";
					sql = String.format(sql, req);
					getDb().execSQL(sql);
					sql = "delete from cp_list_request_mstr where req=%1$d";
					sql = String.format(sql, req);
					getDb().execSQL(sql);
					purgeStaleRows(cacheRequest, entityId);
				}

				cursor.close();

				// Detail rows are purged with the same cutoff, and only when the master query
				// returned a cursor.
				sql = "delete from cp_detail_cache where expire<" + expire;
				getDb().execSQL(sql);
			}
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	// For example, name "ns" and value "list" give "cache_ns_list". With acceptLanguage set and
	// language "zh-CN", the result is "cache_ns_list_zh_CN", so each language gets its own table.
	public String getTableName(CacheRequest cacheRequest) {
		String lang = "";
		if (cacheRequest.acceptLanguage == true)
		{
			String language = ClientResourceUtils.getAcceptLanguage();
			lang = "_" + language.replaceAll("-", "_");
		}
		return "cache_" + cacheRequest.name + "_" + cacheRequest.value + lang;
	}

	public boolean tableExists(String tableName) {
		return DbManager.getInstance().hasTable(tableName);
	}

	// Integer maps to int and Double to double. Everything else, including Long, Boolean, null and
	// the prefixed JSON strings, maps to varchar. Keys pass through toColumnName first.
	public Map<String, String> buildColumnTypes(Map<String, Object> row) {
		Map<String, String> map = new HashMap<String, String>();
		for (String k : row.keySet()) {
			Object v = row.get(k);
			if ((v instanceof Integer)) {
				map.put(this.toColumnName(k), "int");
			} else if ((v instanceof Double)) {
				map.put(this.toColumnName(k), "double");
			} else {
				map.put(this.toColumnName(k), "varchar");
			}
		}
		return map;
	}
	
	 // A missing table makes getFieldValue return "", which counts as 0 rows.
	 public int countRows(String filter,  CacheRequest cacheRequest, boolean hasMember) {
		 
		 String data = this.getFieldValue("count(*)", filter, cacheRequest, hasMember);
		 if (TextUtils.isEmpty(data))
			 return 0;
		 else
			 return Integer.parseInt(data);
	 }
	 
	
	// filter is raw SQL appended after the member condition. With hasMember set, both the current
	// member's rows and rows stored with member '0' match. Returns "" when the table is missing or
	// on error.
	public String getFieldValue(String fieldName, String filter, CacheRequest cacheRequest, boolean hasMember) {
		String data = "";
		try {
			if (StringUtils.isEmpty(filter)) {
				filter = " 1=1 ";
			}
			String tempFilter = "";
			if (hasMember) {
				tempFilter = String.format(" _member_id in ('%1$s','0') and ", getMemberId());
			}
			String tableName = getTableName(cacheRequest);
			if (!tableExists(tableName)) {
				return "";
			}
			String sql = String.format("select %1$s from %2$s where %3$s %4$s ", new Object[] { toColumnName(fieldName), tableName, tempFilter, filter });
			Cursor c = getDb().rawQuery(sql, null);
			if (c != null) {
				// The result of moveToNext is not checked. If the query returns no row, getString
				// throws and the catch returns "". A count(*) query always yields one row.
				c.moveToNext();
				data = c.getString(0);
				c.close();
			}
			return data;
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
			return "";
		} 
	}

	// Same filter and member rules as getFieldValue, but returns whole decoded rows. A pageSize of
	// 0 returns every match; otherwise rows are paged by limit and offset.
	public List<Map<String, Object>> queryRows(String filter, CacheRequest cacheRequest, boolean hasMember, int page, int pageSize) {
		lock.lock();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		try {
			if (StringUtils.isEmpty(filter)) {
				filter = " 1=1 ";
			}
			String tempFilter = "";
			if (hasMember) {
				tempFilter = String.format(" _member_id in ('%1$s','0') and ", getMemberId());
			}
			String tableName = getTableName(cacheRequest);
			if (!tableExists(tableName)) {
				return result;
			}
			String tempSql = String.format("select * from %1$s where %2$s %3$s limit %4$d offset %5$d ", tableName, tempFilter, filter, pageSize, page * pageSize);
			if (pageSize == 0) {
				tempSql = String.format("select * from %1$s where  %2$s %3$s", tableName, tempFilter, filter);
			}
			fillRows(result, tempSql);
		} catch (Exception e) {
			Log2.debug(getClass(), "" + e.getMessage());
		} finally {
			lock.unlock();
		}

		return result;
	}

	
	// The session id serves as the member id. Several statements inline it as a quoted literal
	// rather than binding it.
	private String getMemberId()
	{
		return SdkRegistry.getInstance().getSessionId();
	}
	
	// Dots in row keys are stored as "__", so "user.name" becomes "user__name". Because
	// fromColumnName reverses this, a key that already contained "__" comes back with a dot.
	private String toColumnName(String col) {
		return col.replace(".", "__");
	}
	
	private String fromColumnName(String col) {
		return col.replace("__", ".");
	}
	
	// Embedded double quotes are doubled, so my"col becomes "my""col".
	private String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	// Acts only when keyMap is non-empty, the column's type is not varchar, and keyMap contains
	// the column.
	private void alterColumnNotNull(String tableName, String column, Map<String, String> keyMap, String type) {

		if (keyMap != null && !keyMap.isEmpty() && !"varchar".equals(type) && keyMap.containsKey(column)) {
			String alterColmunSql = "alter table " + tableName + " alter column " + quoteIdentifier(toColumnName(column)) + " varchar not null";
			getDb().execSQL(alterColmunSql);
		}
	}
	
	// Maps each name to itself so ensureTable can run containsKey lookups. Returns null when the
	// list is null.
	private Map<String, String> buildKeyMap(List<String> list) {
		if (list != null) {

			Map<String, String> s_index_key = new HashMap<String, String>();
			for (String s_key : list) {
				s_index_key.put(s_key, s_key);
			}
			return s_index_key;
		}else {
			return null;
		}
	}
	
	// Runs select * only to read the column names from cursor metadata. Their order feeds
	// DbUtil.toBitmask and must match what fillRows reads.
	private String[] getColumnNames(String tableName) {

		String sql = "select * from " + tableName;
		Cursor cursor = getDb().rawQuery(sql,null);
		if (cursor != null) {
			String[] names = cursor.getColumnNames();
			cursor.close();
			return names;
		}
		return null;
	}
}
