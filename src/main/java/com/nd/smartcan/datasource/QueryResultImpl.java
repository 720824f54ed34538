/*
 * An in-memory Entity: a list of DataSource records with a cursor index, plus the paging metadata,
 * headers and extras that data sources set on it. Each constructor builds the records in its own
 * way: from a database Cursor, from a DataSource list, or from row maps wrapped in RecordImpl.
 * moveNext advances the cursor. cast converts the current record into JSON text, into a JsonHolder
 * for RequestBase, or into another class through JsonUtil.convert.
 */
package com.nd.smartcan.datasource;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.db.dict.CursorMapper;
import com.nd.smartcan.json.JsonUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api2.DataSource;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.datalayer.util.JsonUtil;
import com.nd.smartcan.net.core.JsonHolder;
import com.nd.smartcan.net.core.RequestBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryResultImpl implements Entity {

	private final static String TAG = "g";
	/**
	 * Page index, -1 until set.
	 */
	protected int position = -1;
	protected int pageSize = 20;
	protected int totalCount = 0;
	protected boolean finished = false;
	private boolean hasMore = false;

	/**
	 * -1 means before the first record; the first moveNext, or ensureStarted, moves it to 0.
	 */
	protected int cursorPos = -1;
	protected List<DataSource> records;
	protected Map<String, String> headers;
	protected Map<String, String> extraHeaders;
	protected Map<String, Object> context;
	protected String jsConvertor = null;
	protected Object extra = null;

	public QueryResultImpl() {
		this.records = new ArrayList<DataSource>();
	}

	public QueryResultImpl(Cursor cursor) {
		this.records = new ArrayList<DataSource>();
		// Reads from the cursor's current position to its end; the cursor is not closed here.
		for (; cursor.moveToNext();) {
			Map<String, Object> row = CursorMapper.cursorToMap(cursor);
			RecordImpl mr = new RecordImpl(row);
			this.records.add(mr);
		}
		this.cursorPos = -1;
	}

	public QueryResultImpl(List<DataSource> items) {
		// The list is kept as given, not copied, so setChildren appends into the caller's list.
		this.records = items;
		this.cursorPos = -1;
	}

	public QueryResultImpl(List<Map<String, Object>> arrayList, boolean hot) {
		this.records = new ArrayList<DataSource>();
		for (Map<String, Object> row : arrayList) {
			RecordImpl mr = new RecordImpl(row);
			this.records.add(mr);
		}
		this.cursorPos = -1;
	}

	@Override
	public final void setPageIndex(int position) {
		this.position = position;
	}

	@Override
	public final int getPageIndex() {
		return this.position;
	}

	@Override
	public final void setPageSize(int value) {
		this.pageSize = value;
	}

	@Override
	public void setTotal(int total) {
		this.totalCount = total;
	}

	@Override
	public int getTotal() {
		return this.totalCount;
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public void setExtras(Map<String, String> extras) {
		this.extraHeaders = extras;
	}

	public DataSource getRecord(int position) {
		List<DataSource> list = this.getChildren();
		// Returns null for any out-of-range index, including -1.
		if (position < 0 || (position >= list.size()))
			return null;
		return list.get(position);
	}

	@Override
	public void setChildren(List<DataSource> items) {
		// Appends rather than replaces, which is why the template in DataSourceBase accumulates
		// records.
		this.records.addAll(items);
	}

	@Override
	public List<DataSource> getChildren() {
		return this.records;
	}

	@Override
	public boolean moveNext() {
		// With 2 records, calls from -1 return true, true and then false; the cursor stays at 1
		// once the end is reached.
		if (this.cursorPos + 1 < this.records.size()) {
			this.cursorPos++;
			return true;
		}

		return false;
	}

	public void ensureStarted() {
		// Lets cast read record 0 even if moveNext was never called.
		if (this.cursorPos == -1)
			this.cursorPos = 0;
	}

	@Override
	public boolean isFinished() {
		return this.finished;
	}

	@Override
	public void setFinished(boolean value) {
		this.finished = value;
	}


	@Override
	public void setHasMore(boolean value) {
		this.hasMore = value;
	}


	@Override
	public boolean hasMore() {
		return this.hasMore;
	}


	@Override
	public void setJsConvertor(String jsConvertor) {
		this.jsConvertor = jsConvertor;
	}


	@Override
	public void setExtra(Object extra) {
		this.extra = extra;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T> T cast(Class<T> entityClass) {
		this.ensureStarted();
		// cast does not move the cursor, so repeated calls return the same record.
		DataSource row = this.getRecord(this.cursorPos);
		if (row == null)
			return null;

		Map<String, Object> rowData = row.toMap();
		Object entity = null;

		// The class is compared by name. A String request gets the row as JSON text, and
		// conversion errors are logged and give null.
		if (entityClass != null && entityClass.getName().equals("java.lang.String")){
			try {
				entity = JsonUtils.mapToJsonObject(rowData);
			} catch (JSONException e) {
				Log2.info(TAG, "catch JSONException : "+e.getMessage());
			} catch (JsonProcessingException e) {
				Log2.info(TAG, "catch JsonProcessingException : "+e.getMessage());
			}
			return entity == null ? null : (T) entity.toString();
		} else if (entityClass != null && entityClass.equals(RequestBase.class)) {
			try {
				JSONObject jsonObject = JsonUtils.mapToJsonObject(rowData);
				entity = new JsonHolder(jsonObject);
			} catch (IOException e) {
				Log2.info(TAG,"catch IOException : " + e.getMessage());
			} catch (JSONException e) {
				Log2.info(TAG,"catch JSONException : "+ e.getMessage());
			}
		} else {
			// Every other class, including a null entityClass, goes to JsonUtil.convert.
			entity = JsonUtil.convert(rowData, entityClass);
		}

		if (entity != null)
			return (T) entity;

		return null;
	}


	@Override
	public void setProperties(Map<String, Object> context) {
		this.context = context;
	}


	@Override
	public Map<String, Object> getProperties() {
		return this.context;
	}
}
