/*
 * CacheProxy loads one paged list or one detail response either from the local request cache or
 * from the server, and writes server results back into that cache. Callers configure a proxy
 * through the setters, then call load, loadCacheOnly, requestFromServer or refreshIncrement. Each
 * of these runs buildRequest first, which binds paging parameters on the shared HttpTask and
 * derives uniqueId, the key for every cache read and write. After a send, cacheResult turns the
 * HTTP status into a PageResult and stores list rows or the raw detail body. The parse hooks are
 * left to subclasses.
 */
package com.nd.smartcan.cache;

import android.text.TextUtils;

import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.http.HttpTask;
import com.nd.smartcan.datalayer.util.SdkEnvironment;
import com.nd.smartcan.datalayer.util.TaskThread;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResourceUtils;
import com.nd.smartcan.net.core.ResultCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class CacheProxy {

	/**
	 * Receives the result of the background refresh that load starts when it returns stale cached
	 * data; it is called only if that send succeeds.
	 */
	public interface Callback {
		public void onResult(PageResult result);
	}

	
	protected int mode;
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	// Mode 0: any item means more data; other modes: only a full page does
	private boolean hasMoreData(int size) {
		// With pageSize 100 and a mode other than 0, 99 rows means no more data and 100 rows means
		// more.
		if(mode==0)
			return size > 0;
		else
			return size >= pageSize;
	}
	/**
	 * Passed to the cache manager with every write; its acceptLanguage flag adds the language
	 * header to the identifier.
	 */
	protected CacheRequest request;

	/**
	 * When true, load skips the cache lookup and refreshIncrement skips its expiry check.
	 */
	protected boolean forceRefresh = false;
	/**
	 * Reset by setup; while true, load and requestFromServer both go to refreshIncrement instead
	 * of a normal fetch.
	 */
	protected boolean incrementMode = false;
	/**
	 * Set by buildRequest when incremental mode finds no stored list tick; saveListCache then
	 * saves the new tick only once the last page has arrived.
	 */
	protected boolean refreshNeeded = false;
	protected boolean pendingRefresh = false;
	/**
	 * Derived in buildRequest and used as the key for every cache lookup, expiry and update.
	 */
	protected String uniqueId;
	protected RequestCache cacheManager;
	/**
	 * Sent under lastSeqKey and bound as __lastseq on list requests.
	 */
	protected String lastSeq = "";
	protected HttpTask requestHandler;
	// The background refresh that load started; it shares requestHandler and uniqueId
	private Thread refreshThread;

	protected CacheType type;
	protected int page = 0;
	protected int pageSize = 100;
	protected String keyField = "";
	protected String sortField = "";
	/**
	 * Seconds or units as the cache manager reads them; cacheResult caps it at 99999999 before
	 * use.
	 */
	protected long expire = 0;
	protected List<String> encryptFields;

	public void setType(CacheType cacheType) {
		this.type = cacheType;
	}

	/**
	 * Must be called before any load, since requestHandler, request and cacheManager are only
	 * assigned here.
	 */
	public void setup(HttpTask http, CacheRequest option) {
		requestHandler = http;
		request = option;
		cacheManager = RequestCache.getInstance();

		incrementMode = false;
	}

	public void setKeyField(String key) {
		keyField = key;
	}

	public void setSortField(String field) {
		sortField = field;
	}

	protected String startKey;
	protected String pageKey;
	protected String pageSizeKey;
	protected String lastSeqKey;

	public void setStartKey(String key) {
		startKey = key;
	}

	public void setPageKey(String key) {
		pageKey = key;
	}

	public void setPageSizeKey(String key) {
		pageSizeKey = key;
	}

	public void setLastSeqKey(String key) {
		lastSeqKey = key;
	}

	public void setExpire(long time) {
		expire = time;
	}

	public void setForceRefresh(boolean refresh) {
		this.forceRefresh = refresh;
	}

	public void setLastSeq(String seq) {
		lastSeq = seq;
		Log2.error(getClass(), "setLastSeq=" + seq);
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void nextPage() {
		this.setPage(this.page + 1);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setIncrementMode(boolean b) {
		this.incrementMode = b;
	}

	/**
	 * Waits for a running background refresh, because that thread still sends with the HttpTask
	 * parameters rewritten below. Each step reads the current page, pageSize and lastSeq, so
	 * callers set these before any load method.
	 */
	private void buildRequest() {
		// A background refresh still sending with these parameters ends before they change
		if (refreshThread != null && refreshThread != Thread.currentThread()) {
			try {
				refreshThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		if (type == CacheType.listCache) {
			try {
				if(!StringUtils.isEmpty(startKey))
				requestHandler.addParam(startKey,
						String.valueOf(page * pageSize));
				if(!StringUtils.isEmpty(lastSeqKey))
				requestHandler.addParam(lastSeqKey, lastSeq);
				if(!StringUtils.isEmpty(pageKey))
				requestHandler.addParam(pageKey, String.valueOf(page));
				if(!StringUtils.isEmpty(pageSizeKey))
				requestHandler.addParam(pageSizeKey, String.valueOf(pageSize));
			} catch (Exception e) {
				// A failure while adding paging parameters is only logged, and the identifier is
				// still computed.
				Log2.debug(getClass(), "" + e.getMessage());
			}
		}

		// These key names go to computeIdentifier together with any subclass extras.
		List<String> keys = new Vector<String>();
		keys.add(lastSeqKey);
		keys.add(pageKey);
		keys.add(startKey);
		List<String> extraKeys = getExtraKeys();
		if (extraKeys != null) {
			keys.addAll(extraKeys);
		}
		if (incrementMode) {
			// pageSizeKey joins the key list only in incremental mode.
			keys.add(pageSizeKey);
		}

		if (type == CacheType.listCache) {
			// The per-page values are unbound before computeIdentifier and bound again afterwards,
			// so among these only __count is bound while the identifier is computed.
			requestHandler.bindParam("__count", String.valueOf(pageSize));
			requestHandler.unbindParam("__page");
			requestHandler.unbindParam("__lastseq");
			requestHandler.unbindParam("__start");
			requestHandler.unbindParam("__timestamp");
		}

		Map<String, String> headers = null;
		if (request.acceptLanguage) {
			headers = new HashMap<String, String>();
			headers.put("AcceptLang", ClientResourceUtils.getAcceptLanguage());
		}
		uniqueId = requestHandler.computeIdentifier(keys, headers);

		if (type == CacheType.listCache) {
			requestHandler.bindParam("__page", String.valueOf(page));
			requestHandler.bindParam("__lastseq", lastSeq);
			requestHandler.bindParam("__start",
					String.valueOf(page * pageSize));

			String tick = cacheManager.getListTick(uniqueId);
			// A missing tick or "0" both become "0", which asks the server for everything; in
			// incremental mode this also sets refreshNeeded.
			if (TextUtils.isEmpty(tick) || TextUtils.equals(tick, "0")) {
				if (incrementMode) {
					refreshNeeded = true;
				}
				tick = "0";
			}

			requestHandler.bindParam("__timestamp", tick);
		}
	}

	/**
	 * Returns "0" when no key field is set or the value cannot be read. For example, if
	 * retrievedJson lacks the key, get returns null, toString throws, and the catch falls through
	 * to "0".
	 */
	protected String getKeyValue() {
		if (StringUtils.isEmpty(keyField)) {
			return "0";
		}

		try {
			String responseJson = getRawResponse();
			// an unparsable response falls back to "0"; the value is read from the retrieved map
			new JsonDocument(responseJson).toMap();
			return retrievedJson.get(keyField).toString();
		} catch (Exception e) {

		}

		return "0";
	}

	protected int getHttpStatus() {
		int code = getResponseCode();
		// Any 2xx code is reported as 200, so a 204 takes the success branch of cacheResult.
		if (code >= 200 && code < 300)
			return 200;
		return code;
	}

	protected int getResponseCode() {
		return requestHandler.getStatusCode();
	}

	protected Map<String, Object> retrievedJson;
	protected List<Object> retrievedList;
	protected Map<String, String> extraHeaders = new HashMap<String, String>();

	public void putHeader(String name, String value) {
		extraHeaders.put(name, value);
	}

	protected abstract List<Object> parseList();

	protected abstract Map<String, Object> parseGlobal();

	/**
	 * Must run after a send: it loads retrievedJson and retrievedList from the handler, and the
	 * subclass getters used below read those fields. The page and lastSeq arguments are the values
	 * captured when the request was built.
	 */
	public PageResult cacheResult(int page, String lastSeq) {

		Log2.warn(getClass(), "cacheResult start");
		long s = System.currentTimeMillis();
		retrievedJson = requestHandler.getResultMap();
		long useTime = System.currentTimeMillis() - s;
		Log2.warn(getClass(), "time for cacheResult : getRetrievedJson, "
				+ useTime + " ms");

		s = System.currentTimeMillis();
		retrievedList = requestHandler.getResultList();
		useTime = System.currentTimeMillis() - s;
		Log2.warn(getClass(), "time for cacheResult : getlRetrievedJson, "
				+ useTime + " ms");

		Map<String, Object> gobalJson = getExtraGlobal();
		long informTick = 0;
		if (gobalJson != null && gobalJson.containsKey("inform_tick")) {
			// The value must be a Long; any other type makes this cast throw out of cacheResult.
			informTick = (Long) gobalJson.get("inform_tick");
		}
		long resultTick = getUpdateTime();
		if (expire > 99999999)
			expire = 99999999;
		Log2.error(getClass(), "resultTick=" + resultTick + " informTick="
				+ informTick + " expire=" + expire + " keyField=" + keyField
				+ " sortField=" + sortField);

		// A server inform tick newer than the stored one queues a notification for this base URL.
		if (informTick > getInformTick()) {
			sendInformUrl(requestHandler.getBaseUrl());
		}

		int status = getHttpStatus();
		switch (status) {
		case 200:
			// success
			if (type == CacheType.listCache) {
				return saveListCache(resultTick, page, lastSeq);
			}
			return buildSuccessResult(resultTick);

		case 304:
			// Not modified: only the expiry of the existing entry is extended, and the caller is
			// told to keep its local copy.
			if (type == CacheType.listCache) {
				cacheManager.setListExpire(expire, uniqueId);
			} else if (type == CacheType.detailCache) {
				cacheManager.setDetailExpire(expire, uniqueId);
			}
			return PageResult.ofErrorWithException(PageResult.LoadState.keepLocalCache,
					null, requestHandler.getError());
		case 406:
			// not accept
			String msg = getMsg();
			return PageResult.ofErrorWithException(PageResult.LoadState.requestFailed, msg,
					requestHandler.getError());
		case 401:
			// need login
			return PageResult.ofErrorWithException(PageResult.LoadState.needLogin, null,
					requestHandler.getError());
		case 403:
			return PageResult.ofErrorWithException(PageResult.LoadState.permissionDeny,
					null, requestHandler.getError());
		case 409:
			return PageResult.ofErrorWithException(PageResult.LoadState.kickOut, null,
					requestHandler.getError());

		default:
			return PageResult.ofErrorWithException(PageResult.LoadState.serverFailed, null,
					requestHandler.getError());
		}
	}

	protected abstract long getUpdateTime();

	protected abstract String getRawResponse();

	protected abstract String getDeleteItems();

	protected abstract String getMsg();

	/**
	 * Stores the raw body as the detail entry under uniqueId, keyed by getKeyValue, and returns
	 * that body as a successful result.
	 */
	protected PageResult buildSuccessResult(long resultTick) {
		String keyValue = getKeyValue();
		String responseData = getRawResponse();
		PageResult result = PageResult.ofJson(responseData);
		result.state = PageResult.LoadState.requestSuccess;

		cacheManager.updateDetailCache(uniqueId, request, keyValue,
				responseData, expire, resultTick);

		return result;
	}

	/**
	 * Writes parsed rows plus a global map to the list cache. In incremental mode it reports
	 * whether more pages remain; otherwise it returns the rows themselves.
	 */
	protected PageResult saveListCache(long resultTick, int page, String lastSeq) {

		Log2.warn(getClass(), "saveListCache start");

		long s = System.currentTimeMillis();
		List<Object> list = parseList();
		long useTime = System.currentTimeMillis() - s;
		Log2.warn(getClass(),
				"time for saveListCache : getListDataFromResponse, " + useTime
						+ " ms");

		s = System.currentTimeMillis();
		Map<String, Object> global = parseGlobal();
		useTime = System.currentTimeMillis() - s;
		Log2.warn(
				getClass(),
				"time for saveListCache : getListGlobalFromResponse, "
						+ useTime + " ms");

		if (global == null) {
			global = new HashMap<String, Object>();
		}
		
		// Stored next to the rows so the cache manager can later apply the key, sort, expiry,
		// paging and encryption settings.
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("keyField", keyField);
		extra.put("sortField", sortField);
		extra.put("tick", resultTick);
		extra.put("expire", expire);
		extra.put("page", page);
		extra.put("incrementMode", incrementMode);
		extra.put("lastSeq", lastSeq);
		extra.put("encrypt", encryptFields);
		PageResult result;
		if (incrementMode) {
			String deleteKeys = getDeleteItems();
			// Items the server lists as deleted are removed before the new rows are written.
			if (!StringUtils.isEmpty(deleteKeys)) {
				cacheManager.deleteListByKeys(
						deleteKeys, uniqueId, request);
			}

			s = System.currentTimeMillis();
			cacheManager.updateListCache(uniqueId, request, list,
					global, extra);
			useTime = System.currentTimeMillis() - s;
			Log2.warn(getClass(),
					"time for saveListCache : updateListCache, " + useTime
							+ " ms");

			if (resultTick > 0) {

				// Example: refreshNeeded true, pageSize 100, mode 1 and 100 rows means the tick is
				// not saved yet; a later page of 40 rows saves it.
				if (!refreshNeeded||!hasMoreData(list.size())) {
					cacheManager.updateListTick(resultTick, uniqueId);
				}
			}
			Log2.error(getClass(), "increment pagesize=" + pageSize
					+ " dataSize=" + list.size());

			if (!hasMoreData(list.size())) {
				// Only the last page refreshes the expiry, so an interrupted run leaves the list
				// marked expired.
				cacheManager.setListExpire(expire, uniqueId);
				result = PageResult.ofError(
						PageResult.LoadState.incrementFinish, null);
			} else {
				result = PageResult.ofError(
						PageResult.LoadState.incrementNotFinish, null);
			}
		} else {
			// The rows are serialised and parsed back, so the result holds a fresh list built from
			// JSON.
			String jsonList = JsonDocument.getInstance().toJson(list,
					List.class);

			result = PageResult.ofRows((List) new JsonDocument(jsonList).toList(), global, page);
			cacheManager.updateListCache(uniqueId, request, list,
					global, extra);
			result.state = PageResult.LoadState.requestSuccess;
		}
		Log2.warn(getClass(), "saveListCache end");
		return result;
	}

	private String informTickKey() {
		// The stored inform tick is keyed by an MD5 of the base URL, so all proxies sharing a URL
		// share one tick.
		return StringUtils.md5Hex(String.format(
				"serverInformTick:%1$s", requestHandler.getBaseUrl())
				.getBytes());
	}
	
	/**
	 * Hook for subclasses to add key names to the identifier computation; null adds none.
	 */
	public List<String> getExtraKeys() {
		return null;
	}

	/**
	 * Hook for subclasses; a returned map holding inform_tick triggers the inform check in
	 * cacheResult.
	 */
	public Map<String, Object> getExtraGlobal() {
		return null;
	}

	public long getInformTick() {
		// Returns 0 when no tick is stored or it does not parse as a long.
		try {
			String tick = cacheManager.getDetailField(RequestCache.TICK_FIELD, informTickKey());
			return Long.valueOf(tick);
		} catch (Exception e) {
			return 0;
		}
	}

	public void sendInformUrl(String url) {

		// The URL is queued on the named task thread and handled there, not on the caller's
		// thread.
		TaskThread task = TaskThread.create(ExpireKeys.informThreadKey);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("url", url);
		task.addTask(param);
	}

	/**
	 * Returns null when there is no entry. For lists, expiry is only checked on page 0, so later
	 * cached pages are always reported as plain useCache.
	 */
	protected PageResult loadFromCache() {
		PageResult result;
		if (type == CacheType.listCache) {
			if (cacheManager.hasListCache(uniqueId, lastSeq,
					page)) {
				result = PageResult.ofRequest(uniqueId, request, lastSeq, page,
						cacheManager);
				if (page == 0 && cacheManager.isListExpired(uniqueId)) {
					result.state = PageResult.LoadState.useCacheNeedRefresh;
					Log2.error(getClass(), "use cache need refresh");
				} else {
					result.state = PageResult.LoadState.useCache;
					Log2.error(getClass(), "use cache ");
				}

			} else {
				result = null;
			}
		} else {

			if (cacheManager.hasDetailCache(uniqueId)) {
				result = PageResult.ofCache(uniqueId, request,
						cacheManager);
				if (cacheManager.isRequestExpired(uniqueId)) {
					result.state = PageResult.LoadState.useCacheNeedRefresh;
					Log2.error(getClass(), "use cache need refresh");
				} else {
					result.state = PageResult.LoadState.useCache;
					Log2.error(getClass(), "use cache ");
				}
			} else {
				result = null;
			}
		}

		if (result == null) {
			Log2.error(getClass(), "no cache found");
		}

		return result;
	}

	/**
	 * Fetches page after page until cacheResult stops reporting incrementNotFinish. Each round
	 * rebuilds the request for the advanced page and recurses, so the call depth grows with the
	 * number of pages.
	 */
	protected PageResult fetchIncrement() {
		buildRequest();

		Log2.error(getClass(), "increment:send increment request with page="
				+ page);
		if (requestHandler.send() && !requestHandler.isFailed()) {
			PageResult r = this.cacheResult(page, lastSeq);
			if (r.getState() == PageResult.LoadState.incrementNotFinish) {
				Log2.error(getClass(), "increment: send increment request next page");
				this.nextPage();
				return fetchIncrement();
			} else {
				return r;
			}
		} else {
			return PageResult.ofErrorWithException(
					PageResult.LoadState.connectFailed, "", requestHandler.getError());
		}
	}
    public PageResult refreshIncrement(){
        // The identifier is built before incrementMode is set; fetchIncrement rebuilds it before
        // sending.
        buildRequest();
        incrementMode = true;
        
        boolean networkOK = SdkEnvironment.isNetworkConnected();
        // An unexpired list counts as already up to date unless forceRefresh is set.
        if( !cacheManager.isListExpired(uniqueId) && !forceRefresh ){
            Log2.error(getClass(), "increment , use cache");
            return PageResult.ofError(PageResult.LoadState.incrementFinish, null);
        }
        if( !networkOK ){
        	return PageResult.ofError(PageResult.LoadState.connectFailed, null);
        }
        
        Log2.error(getClass(), "increment:send increment request");
        return fetchIncrement();
    }
	/**
	 * Order of choices: fresh cache is returned; stale cache while offline is returned; offline
	 * with no usable cache fails; stale cache with a callback is returned at once while a
	 * background send delivers the new result. Any other case sends on this thread.
	 */
	public PageResult load(final Callback callback) {

		if (incrementMode) {
			return refreshIncrement();
		}

		// Captured before the send so the background thread stores results under these values even
		// if the fields change later.
		final int pageNo = page;
		final String lastSeq = this.lastSeq;

		buildRequest();
		Log2.warn(getClass(), "uniqueIdentifier:" + uniqueId);
		boolean networkOK = SdkEnvironment.isNetworkConnected();

		 if (!forceRefresh) {
			PageResult result = this.loadFromCache();
		      if (result != null && result.state == PageResult.LoadState.useCache) {
		            return result;
		        } else if (result != null && result.state == PageResult.LoadState.useCacheNeedRefresh && !networkOK) {
		            return result;
		        }
		        if (!networkOK) {
		            return PageResult.ofErrorWithException(PageResult.LoadState.connectFailed, null, this.requestHandler.getError());
		        } else if (callback != null && result != null && result.state == PageResult.LoadState.useCacheNeedRefresh) {
		            // The thread shares requestHandler with this proxy; the next buildRequest
		            // joins it before changing parameters.
		            Thread th = new Thread(new Runnable() {
		                @Override
		                public void run() {
		                    CacheProxy.this.requestHandler.send();
		                    boolean ok = !CacheProxy.this.requestHandler.isFailed();
		                    if (ok) {
		                        callback.onResult(CacheProxy.this.cacheResult(pageNo, lastSeq));
		                    }
		                }
		            });
		            refreshThread = th;
		            th.start();
		            return result;
		        }
		}

		if (!networkOK) {
			return PageResult.ofErrorWithException(PageResult.LoadState.connectFailed, null, this.requestHandler.getError());
		}
		
		requestHandler.send();
		boolean ok = !requestHandler.isFailed();
		if (ok) {
			return this.cacheResult(pageNo, lastSeq);
		}
		return PageResult.ofErrorWithException(PageResult.LoadState.connectFailed, null, this.requestHandler.getError());
	}

	public void putParam(String name, Object value) {
		requestHandler.bindParam(name, value);
	}

	public void putParams(Map<String, Object> params) {
		requestHandler.setOptions(params);
	}

	public PageResult loadCacheOnly() {
		buildRequest();
		Log2.warn(getClass(), "uniqueIdentifier:" + uniqueId);
		return this.loadFromCache();
	}

	/**
	 * Always goes to the server, without checking the cache; when offline it fails with a
	 * NETWORK_ERROR exception instead of the handler's error.
	 */
	public PageResult requestFromServer() {
		if (incrementMode) {
			return refreshIncrement();
		}

		final int pageNo = page;
		final String lastSeq = this.lastSeq;

		buildRequest();
		Log2.warn(getClass(), "uniqueIdentifier:" + uniqueId);
		boolean networkOK = SdkEnvironment.isNetworkConnected();

		if (!networkOK) {
			ApiException ex = new ApiException(ResultCode.NETWORK_ERROR);
			return PageResult.ofErrorWithException(PageResult.LoadState.connectFailed, null, ex);
		}
		
		requestHandler.send();
		boolean ok = !requestHandler.isFailed();
		if (ok) {
			return this.cacheResult(pageNo, lastSeq);
		}
		return PageResult.ofErrorWithException(PageResult.LoadState.connectFailed, null, this.requestHandler.getError());
	}

	public void setEncryptFields(List<String> fields) {
		encryptFields = fields;
	}

	public HttpTask getRequestHandler() {
		return requestHandler;
	}
}
