package com.nd.smartcan.datalayer.request;

import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.net.core.ResultCode;

import java.util.Map;

public class RemoteRequest extends DataSourceBase {
	private Request request;

	/**
	 * Wraps a disabled Request built from the handler and name.
	 */
	public RemoteRequest(CacheRequest handler,String name) {
		request = Request.create(handler,name);
	}	

	/**
	 * The wrapped Request is always created disabled, so this source reports that pending
	 * requests are not enabled.
	 */
	@Override
	public Entity getEntity(boolean needSaveToDb)
			throws NetworkException {
		throw new NetworkException(ResultCode.PENDING_NOT_ENABLED.getCode(), ResultCode.PENDING_NOT_ENABLED.getMessage());
	}

	@Override
	public void addBindings(Map<String, Object> params) {

	}

}
