/*
 * Wraps a DataSourceManager store for loading one record in "detail" mode. The constructor stamps
 * the caller's config with the request's API id, the type "cacheProxy" and the mode "detail". The
 * store is then built on first use: the config is turned into a map and saved under the key
 * "base". insertData, updateData and fetchDetail all reach that one store through getDataLayer.
 * fetchDetail loads it, casts the "base" entity to the entity class, and rethrows network failures
 * as DataException.
 */
package com.nd.smartcan.frame.datalayer;

import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceManager;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.api2.Store;
import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.exception.DataException;

import java.util.Map;

/**
 * @description detail页面的DataSourceManager封装,数据层的详情
 * 
 */
public class DetailDataLayer<T> {

	/**
	 * The caller's config object itself; init writes into it, and getDataLayer later converts it
	 * into the store definition.
	 */
	private CacheProxyConfig dataSource;
	private Class<T> entityClass;
	/**
	 * Null until the first getDataLayer call; every public data method goes through that getter,
	 * so all of them share this one store.
	 */
	private Store dataLayer;

	/**
	 * @param cacheRequest 缓存请求
	 * @param cacheProxyConfig 数据源定义
	 * @param entityClass 映射的实体类
	 */
	public DetailDataLayer(CacheRequest cacheRequest, CacheProxyConfig cacheProxyConfig, Class<T> entityClass) {
		this.dataSource = cacheProxyConfig;
		this.entityClass = entityClass;
		// Must run before the store is built, because getDataLayer converts the config, and the
		// API id, type and mode must already be in it.
		init(cacheRequest);
	}

	private void init(CacheRequest cacheRequest) {
		// With a null config the three setters are skipped and the constructor still returns
		// normally.
		if (null == dataSource) {
			Log2.info("DetailDataLayer", "DataLayer define error");
			return;
		}

		dataSource.setApiId(cacheRequest);
		dataSource.setType("cacheProxy");
		dataSource.setMode("detail");
	}

	/**
	 * 获取数据层，首次调用时创建
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Store getDataLayer() {
		Log2.warn("DetailDataLayer", "getDetailDataLayer start");
		if (null == dataLayer) {
			Log2.warn("DetailDataLayer", "new DataLayerBase");
			dataLayer = new DataSourceManager();
			Map<String, Object> map = loadMapFromSource(dataSource);
			// The definition is saved under "base"; fetchDetail reads its result back by the same
			// key, so the two strings must match.
			dataLayer.save("base", map);
		}
		Log2.warn("DetailDataLayer", "getDetailDataLayer end");

		return dataLayer;
	}
	
	
	private Map<String, Object> loadMapFromSource(CacheProxyConfig cacheProxyConfig) {

		Log2.warn("DetailDataLayer", "getMapFormDataSourceDefine start");

		// Converts the config bean into a generic map through JsonDocument, with no Jackson
		// round-trip as in ListDataLayer.
		Map<String, Object> map = JsonDocument.getInstance().convert(cacheProxyConfig,Map.class);

		Log2.warn("DetailDataLayer", "getMapFormDataSourceDefine end");
		return map;
	}

	public void insertData(Map<String, Object> dataMap) {
		// Goes through getDataLayer, so calling this before any fetch also builds the store.
		getDataLayer().addBindings(dataMap);
	}

	public T fetchDetail(boolean withCache) throws DataException {
		Map<String, Entity> dataMap;
		try {
			// Rewinds the source, so the result holds this record and not the ones loaded before
			getDataLayer().reset();
			dataMap = getDataLayer().load(withCache);
		} catch (NetworkException e) {
			Log2.debug("DetailDataLayer", "get:" + e.getMessage());
			// DataException's constructor copies the network code and message and unpacks any
			// ApiException inside, so callers see the server's error details.
			throw new DataException(e);
		}

		// Reads the entity loaded under "base", the key the definition was saved under, and casts
		// it to entityClass.
		return dataMap.get("base").cast(entityClass);
	}

	public void updateData(Map<String, Object> dataMap) {
		// Like insertData, this builds the store on first use if it does not exist yet.
		getDataLayer().setOptions(dataMap);
	}
}
