/*
 * Wraps a DataSourceManager store for list pages in "list" mode, following the same pattern as
 * DetailDataLayer. The constructor stamps the config with the API id, the type "cacheProxy" and
 * the mode "list". The store is built on first use from a Jackson copy of the config saved under
 * "base". fetchDetail loads the store and walks the "base" entity row by row, casting each row
 * into the result list. It does not reset the store first; refresh is the separate call that does
 * that.
 */
package com.nd.smartcan.frame.datalayer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceManager;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.api2.Store;
import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.exception.DataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 列表数据管理
 * 
 */
public class ListDataLayer<T> {

	private CacheProxyConfig dataSource;
	private Class<T> entityClass;
	/**
	 * A per-instance mapper, used only to turn the config into a map.
	 */
	private ObjectMapper jsonMapper = new ObjectMapper();
	private Store dataLayer;


	public ListDataLayer(CacheRequest cacheRequest,CacheProxyConfig cacheProxyConfig, Class<T> entityClass) {
		this.dataSource = cacheProxyConfig;
		this.entityClass = entityClass;
		init(cacheRequest);
	}

	public Store getDataLayer() {
		if (null == dataLayer) {
			dataLayer = new DataSourceManager();
			Map<String, Object> map = loadMapFromSource(dataSource);
			// Saved under "base"; fetchDetail reads the loaded entity back by this same key.
			dataLayer.save("base", map);
		}
		return dataLayer;
	}
	
	
	private Map<String, Object> loadMapFromSource(CacheProxyConfig dataSource) {
		// Starts as an empty map, so if serialization fails the store still gets an empty
		// definition and not null.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Round-trips through JSON text: the bean becomes a JSON string, and the string is
			// read back as a generic Map.
			String json = jsonMapper.writeValueAsString(dataSource);
			map = jsonMapper.readValue(json, Map.class);
		} catch (JsonProcessingException e) {
			// Both catches only log and then return the empty map. JsonProcessingException is
			// caught first because it extends IOException.
			Log2.debug("ListDataLayer", "getMapFormDataSourceDefine" + e.getMessage());
		} catch (IOException e) {
			Log2.debug("ListDataLayer", "getMapFormDataSourceDefine" + e.getMessage());
		}

		return map;
	}
	
	

	private void init(CacheRequest cacheRequest) {
		if (null == dataSource) {
			// With a null config the setters are skipped; construction still succeeds.
			Log2.info(this.getClass(), "DataLayer define error");
			return;
		}

		dataSource.setApiId(cacheRequest);
		dataSource.setType("cacheProxy");
		dataSource.setMode("list");
	}

	public void refresh() {
		// fetchDetail in this class does not reset by itself, so callers use this to rewind the
		// source before the next load.
		getDataLayer().reset();
	}

	public void insertData(Map<String, Object> dataMap) {
		getDataLayer().addBindings(dataMap);
	}
	
	public CacheProxyConfig getDataSource() {
		// Returns the same config object that init stamped with the API id, type and mode.
		return dataSource;
	}

	public List<T> fetchDetail(boolean withCache) throws DataException {
		Map<String, Entity> dataMap;
		try {
			// Unlike DetailDataLayer, there is no reset before the load here; earlier position
			// state is kept unless refresh was called.
			dataMap = getDataLayer().load(withCache);
			Entity res = dataMap.get("base");
			List<T> resList = new ArrayList<T>();
			// moveNext advances the cursor inside the "base" entity, and each row is cast after it
			// advances. For example, three rows give three true results and a list of three items.
			while (res.moveNext()) {
				resList.add(dataMap.get("base").cast(entityClass));
			}

			return resList;

		} catch (NetworkException e) {
			Log2.debug("ListDataLayer", "retrieveData" + e.getMessage());
			throw new DataException(e);
		}
	}

}
