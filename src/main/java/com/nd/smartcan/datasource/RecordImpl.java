/*
 * Wraps one row map as a DataSource; toMap returns that same map, so changes to it show through
 * the record.
 */
package com.nd.smartcan.datasource;

import com.nd.smartcan.api2.DataSource;

import java.util.HashMap;
import java.util.Map;

public class RecordImpl implements DataSource {

	private Map<String, Object> values;

	public RecordImpl(Map<String, Object> row) {
		this.values = row;
	}

	public RecordImpl() {
		this.values = new HashMap<String, Object>();
	}


	@Override
	public Map<String, Object> toMap() {
		return this.values;
	}

}
