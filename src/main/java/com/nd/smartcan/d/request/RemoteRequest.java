package com.nd.smartcan.d.request;

import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.error.NetworkException;

import java.util.Map;

public class RemoteRequest extends DataSourceBase {
	private Request request;

	/**
	 * Wraps a disabled Request built from the handler and name.
	 */
	public RemoteRequest(CacheRequest handler,String name) {
		request = Request.create(handler,name);
	}	

	@Override
	public Entity getEntity(boolean needSaveToDb)
			throws NetworkException {
		return null;
	}

	@Override
	public void addBindings(Map<String, Object> params) {

	}

}
