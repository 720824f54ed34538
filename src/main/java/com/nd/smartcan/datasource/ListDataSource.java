/*
 * Serves a fixed list of row maps as one page. Each map becomes a RecordImpl at construction. Each
 * getEntity call builds a new result from those records with page 0, a total equal to the record
 * count, and no more pages.
 */
package com.nd.smartcan.datasource;

import com.nd.smartcan.api2.DataSource;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.manager.SmartCanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListDataSource extends DataSourceBase {

	private List<DataSource> records = new ArrayList<DataSource>();

	public ListDataSource(List<Map<String, Object>> list, boolean hot) {
		this.loadRecords(list);
	}

	private void loadRecords(List<Map<String, Object>> list) {
		for(Map<String, Object> item : list) {
			RecordImpl mr = new RecordImpl(item);
			this.records.add(mr);
		}
	}

	@Override
	public Entity getEntity(boolean networkOnly) throws NetworkException {
		this.result = SmartCanManager.getInstance().getResultFactory().fromItems(this.records);
		this.result.setPageIndex(0);
		// One above the record count, so 3 records give a page size of 4.
		this.result.setPageSize(this.records.size() + 1);

		this.result.setTotal(this.records.size());
		this.result.setHeaders(this.headers);
		this.result.setExtras(this.extraHeaders);
		this.result.setHasMore(false);
		this.result.setFinished(false);

		// Copies the result into the base template, which appends these records again on each call
		// until reset.
		this.applyTemplate(this.result);
		return this.result;
	}
}
