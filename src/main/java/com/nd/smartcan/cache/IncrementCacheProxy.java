/*
 * IncrementCacheProxy combines an incremental sync with page reading. On the first getEntity it
 * runs one incremental pass through the paging proxy, which updates the local cache; every
 * getEntity then reads its page through a NextPageLoader built from the same request. Page size,
 * headers and options are copied to the inner loaders so both stay aligned.
 */
package com.nd.smartcan.cache;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;

import java.util.Map;

public class IncrementCacheProxy extends DataSourceBase {
	
	private PagingCacheProxy pagingProxy;
	private NextPageLoader cacheProxy;
	
	public IncrementCacheProxy(PagingCacheProxy proxy,CacheRequest request) {
		this.pagingProxy = proxy;
		this.cacheProxy = new NextPageLoader(request, "",false);
	}
	
	@Override
	public void setPageSize(int pageSize) {
		super.setPageSize(pageSize);
		cacheProxy.setPageSize(pageSize);
		pagingProxy.setPageSize(pageSize);
	}
	
	@Override
	public void addHeaders(Map<String, String> headers) {
		super.addHeaders(headers);
		cacheProxy.addHeaders(headers);
	}
	
	@Override
	public void setOptions(Map<String, String> options) {
		super.setOptions(options);
		cacheProxy.setOptions(options);
	}
		
	
	@Override
	public void put(String key, Object value) {	
		// Parameters go only to the paging proxy, which is the one that contacts the server.
		pagingProxy.put(key, value);
	}
	
	@Override
	public Entity getEntity(boolean force) throws NetworkException {
		// The incremental pass runs only on the call where the incremented counter becomes 0; its
		// outcome is logged and does not stop the page read below.
		currentPage++;
		
		if(currentPage==0){
			PageResult proxy = this.pagingProxy.nextPage(null);
			if (proxy.getState() == PageResult.LoadState.incrementFinish) {
				Log2.error(getClass(), "increment finish");
			} else if (proxy.getState() == PageResult.LoadState.connectFailed) {
				Log2.error(getClass(), "connect failed, increment not finish");
			} else {
				Log2.error(getClass(), "unknown failed, increment not finish");
			}
		}

		return cacheProxy.getEntity(force);
	}

}
