/*
 * Runs a stored SQL statement against the shared DbManager database, one page per call. bindParams
 * writes the inherited params into the SQL as literal text and then resolves delif tags. countRows
 * reuses the bound statement to count all matches, and queryPage appends limit and offset.
 * getEntity advances currentPage, counts, queries, and fills the result with total, paging and
 * hasMore.
 */
package com.nd.smartcan.datalayer.storage;

import android.database.Cursor;
import android.util.Log;

import com.nd.smartcan.db.dict.SqlDatabase;
import com.nd.smartcan.json.JsonUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.datasource.QueryResultImpl;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.manager.SmartCanManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbPageLoader extends DataSourceBase {
	/**
	 * 数据源
	 */
	private SqlDatabase 	database;	
	/**
	 * 查询语句
	 */
	private String			sql;
	
	private String 	 		keyColumn = "key";
	

	
	public DbPageLoader(String sql){
		database = DbManager.getInstance().getDb();
		this.sql = sql;
	}
	
	/**
	 * 生成sqlite可以直接用来查询的语句
	 */
	public static String bindParams(Map<String,Object> params,String sql){
		if (params == null) return sql;
		// Each key is replaced as plain text at every occurrence. A value of an unsupported type,
		// or one whose JSON conversion fails, is bound as an empty string.
		for (String key : params.keySet()){
			String value = "";
			Object param = params.get(key);
			if (param instanceof Number) {
				value = param.toString();
			} else if (param instanceof String) {
				value = (String)param;
			} else if (param instanceof Map){
				try{
					value = JsonUtils.mapToJson((Map<String,Object>)param);
				}catch (Exception e) {
					Log2.debug(DbPageLoader.class,"convert bind map value to string failed for "+key);
				}
			}else if (param instanceof List){
				try{
					value = JsonUtils.listToJson((List<Map<String,Object>>)param);
				}catch (Exception e) {
					Log2.debug(DbPageLoader.class,"convert bind list value to string failed for "+key);
				}
			}else{
				Log2.debug(DbPageLoader.class,"unsupport bind value type for "+key+" :");
			}
			// single quotes are doubled so the value stays inside the SQL string literal
			sql = sql.replace(key, value.replace("'", "''"));
		}
		
		//条件删除标签处理
		String tagre = "<delif:([^ \\/]*) +([^\\/]*)\\/>";
		// A tag has the form <delif:code value/>. When code holds an '=' whose two sides match
		// ignoring case, the tag becomes 1=1; otherwise it becomes the value text. For example,
		// <delif:a=A x=1/> becomes 1=1 and <delif:a=b x=1/> becomes x=1, while a tag whose code
		// has no '=' is left in place.
		Pattern p = Pattern.compile(tagre);
		Matcher m = p.matcher(sql);
		while(m.find()){    
			String tag = m.group(); 
			String code = m.group(1);
			String value = m.group(2);
			int pos = code.indexOf("=");
			if( pos != -1) {
				String key = code.substring(0, pos);
				String keyvalue = code.substring(pos+1);
				if(key.equalsIgnoreCase(keyvalue)) {
					sql = sql.replace(tag, " 1=1 ");
					continue;
				} else {
					sql = sql.replace(tag, value);
				}
			}
		}
		Log2.warn(DbPageLoader.class, "after replace:"+sql);
		return sql;
	}
	
	protected QueryResultImpl queryPage(int pageIndex){
		String boundSql = bindParams(params,sql);
		if (pageSize > 0){
			// pageSize 20 and page 2 add limit 20 offset 40; a pageSize of 0 or less queries every
			// row.
			boundSql += String.format(" limit %1$d offset %2$d", pageSize,pageSize*pageIndex);
		}
		Log.d("frame",boundSql);
		Cursor cursor = database.rawQuery(boundSql, null);
		return SmartCanManager.getInstance().getResultFactory().fromCursor(cursor);
	}
	
	/**
	 * 获取总数据量
	 */
	private int countRows(){
		String boundSql = bindParams(params, sql);
		// 关键字不分大小写，前后可以是任何空白
		Matcher from = Pattern.compile("\\sfrom\\s", Pattern.CASE_INSENSITIVE).matcher(boundSql);
		int start = from.find() ? from.start() : -1;
		Matcher order = Pattern.compile("(?s).*(order\\s+by)", Pattern.CASE_INSENSITIVE).matcher(boundSql);
		int end = order.lookingAt() ? order.start(1) : -1;
		String selectCount = "select count(*) ";
		if (end == -1){
			selectCount += boundSql.substring(start);
		}else{
			selectCount += boundSql.substring(start, end);
		}
		
		Cursor cursor = database.rawQuery(selectCount, null);
		if (cursor != null){
			int count = 0;
			if (cursor.moveToNext())
				count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		return 0;
	}
	
	@Override
	public Entity getEntity(boolean force) throws NetworkException {
		currentPage ++;
		final int page = currentPage;
		final int size = pageSize;
		int total = countRows();
		result = queryPage(currentPage);
		
		result.setTotal(total);
		result.setPageIndex(page);
		result.setPageSize(size);
		
		result.setFinished(false);
		result.setHeaders(headers);
		result.setExtras(extraHeaders);
		
		// With total 45 and size 20, page 1 has more (45 > 40) and page 2 does not (45 > 60
		// fails).
		if (total > (page+1)*size){
			result.setHasMore(true);
		}else{
			result.setHasMore(false);
		}
		applyTemplate(result);
		return result;
	}

}
