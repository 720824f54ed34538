/*
 * PagingCacheProxy adapts a CacheProxy to the data-source interface: each getEntity advances the
 * page counter, pushes page, size and last sequence into the wrapped proxy, then loads. loadData
 * prefers fresh cache, or any cache while offline, then tries the server and falls back to stale
 * cache when the server fails. Whichever PageResult wins becomes lastResult, whose lastSeq seeds
 * the next page and whose rows fill the result template.
 */
package com.nd.smartcan.cache;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.datalayer.util.SdkEnvironment;

import java.util.Map;

public class PagingCacheProxy extends DataSourceBase {

	static final String TAG = "d";
	private CacheProxy wrappedProxy;
	private PageResult lastResult = null;

	public PagingCacheProxy(CacheProxy proxy) {
		this.wrappedProxy = proxy;
	}

	@Override
	public void put(String key, Object value) {
		// Stored one below the given page because the next advance adds one first, e.g.
		// put("__page", "3") sets 2 and the next getEntity loads page 3.
		if (key.equals("__page")) {
			currentPage = Integer.parseInt(value.toString()) - 1;
		} else if (key.equals("__count")) {
			pageSize = Integer.parseInt(value.toString());
		} else
			wrappedProxy.putParam(key, value);
	}

	private PageResult cachedResult = null;

	/**
	 * Advances the page and loads through CacheProxy.load, which may hand back stale data and
	 * deliver the refresh later through the callback.
	 */
	public PageResult nextPage(CacheProxy.Callback callback) {
		
		currentPage++;
		if (lastResult != null) {
			String lastSeq = lastResult.getLastSeq();
			wrappedProxy.setLastSeq(lastSeq);
		}

		wrappedProxy.setPage(currentPage);
		wrappedProxy.setPageSize(pageSize);

		return wrappedProxy.load(callback);
	}

	/**
	 * Copies lastResult into the result template. hasMore is false when fewer rows than pageSize
	 * came back, e.g. pageSize 20 with 15 rows; 20 rows sets it true.
	 */
	private void prepareNextPage() {
		result = lastResult.toResult();

		result.setTotal(lastResult.getTotal());
		result.setPageIndex(lastResult.getPageIndex());
		result.setPageSize(pageSize);

		result.setFinished(false);
		result.setHeaders(headers);
		result.setExtras(extraHeaders);

		result.setProperties(lastResult.getMeta());
		if (pageSize > lastResult.getSize()) {
			Log2.error(this.getClass(), "nextPage pagesize=" + pageSize
					+ " count=" + lastResult.getSize() + " can't load more.");
			result.setHasMore(false);
		} else {
			Log2.error(this.getClass(), "nextPage pagesize=" + pageSize
					+ " count=" + lastResult.getSize() + " can load more.");
			result.setHasMore(true);
		}

		applyTemplate(result);

	}

	@Override
	public Entity getEntity(boolean forceRefresh) throws NetworkException {

		advancePage();

		return loadData(forceRefresh);

	}

	private Entity loadData(boolean forceRefresh) throws NetworkException {

		PageResult cacheResult = null;

		if (!forceRefresh) {
			cacheResult = loadCache();
			boolean networkOK = SdkEnvironment.isNetworkConnected();
			// Fresh cache is used directly, and any cache is used when offline.
			if (cacheResult != null
					&& (cacheResult.state == PageResult.LoadState.useCache || !networkOK)) {
				lastResult = cacheResult;
				prepareNextPage();

				return resultTemplate;
			}

		}

		// Always written, so a forced load also makes the wrapped proxy skip its own cache checks.
		wrappedProxy.setForceRefresh(forceRefresh);
		PageResult proxyResult = loadRemote();

		// Only requestSuccess and incrementFinish count as server success; any other state falls
		// back to the cache read above.
		if (proxyResult != null
				&& (proxyResult.state == PageResult.LoadState.requestSuccess || proxyResult
						.state == PageResult.LoadState.incrementFinish)) {
			lastResult = proxyResult;
			prepareNextPage();
			return resultTemplate;
		} else if (cacheResult != null) {
			lastResult = cacheResult;
			prepareNextPage();
			return resultTemplate;
		}

		// When neither source gave data, the state name and exception of the failed result go into
		// a NetworkException with code 21.
		throw toException(proxyResult == null ? cacheResult : proxyResult);

	}

	private NetworkException toException(PageResult proxyResult) {
		if (proxyResult != null) {
			return new NetworkException(21, proxyResult.state.name(),
					proxyResult.getException());
		} else {
			return new NetworkException(21, "proxyresult is null");
		}
	}

	private void advancePage() {
		currentPage++;
		if (lastResult != null) {
			String lastSeq = lastResult.getLastSeq();
			wrappedProxy.setLastSeq(lastSeq);
		}

		wrappedProxy.setPage(currentPage);
		wrappedProxy.setPageSize(pageSize);
	}

	private PageResult loadCache() {
		return wrappedProxy.loadCacheOnly();

	}

	private PageResult loadRemote() {
		return wrappedProxy.requestFromServer();
	}

	@Override
	public void setRequestOptions(Map<String, Object> options) {
		if (wrappedProxy != null)
			wrappedProxy.putParams(options);
	}

}
