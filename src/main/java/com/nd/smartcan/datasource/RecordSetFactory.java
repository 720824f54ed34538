/*
 * Each factory method builds a QueryResultImpl through the matching constructor, from DataSource
 * items, row maps or a database Cursor; the hot flag is passed through to the constructor.
 */
package com.nd.smartcan.datasource;

import android.database.Cursor;

import com.nd.smartcan.api2.DataSource;
import com.nd.smartcan.api2.CursorMapper;

import java.util.List;
import java.util.Map;

public class RecordSetFactory implements CursorMapper {

	@Override
	public QueryResultImpl fromItems(List<DataSource> items) {
		return new QueryResultImpl(items);
	}

	@Override
	public QueryResultImpl fromRows(List<Map<String, Object>> arrayList,
			boolean hot) {
		return new QueryResultImpl(arrayList, hot);
	}

	@Override
	public QueryResultImpl fromCursor(Cursor rows) {
		return new QueryResultImpl(rows);
	}

}
