/*
 * CacheProxyImpl is the default parser: it takes list rows and global fields from a JSON response
 * and reads the update time, delete list and message from the parsed result map. An object
 * response supplies its first list-valued entry as rows; an array response is the row list itself.
 */
package com.nd.smartcan.cache;

import android.util.Log;

import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.MapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheProxyImpl extends CacheProxy {
	

	@SuppressWarnings("unchecked")
	@Override
	protected List<Object> parseList() {
		List<Object> list = new ArrayList<Object>();
		JsonDocument doc = getRequestHandler().getCache();

		if (doc.isObject()) {
			Map<String, Object> jj = doc.toMap();
			Set<String> keys = jj.keySet();
			for (String key : keys) {
				Object v = jj.get(key);
				if (v instanceof List<?>) {
					list.addAll((List<Object>) v);
					Log.d("CacheProxyImpl",
							"getListDataFromResponse, add Key =" + key);
					break;
				}
			}
		} else {
			list = doc.toList();
		}

		return list;
	}

	@Override
	protected Map<String, Object> parseGlobal() {
		Map<String, Object> anotherMap = new HashMap<String, Object>();
		
		Map<String, Object> mapJSON = getRequestHandler().getResultMap();
		Set<String> keys = mapJSON.keySet();
		for (String key : keys) {
			Object v = mapJSON.get(key);
			if (!(v instanceof List<?>)) {
				anotherMap.put(key, v);
			}
		}
		
		return anotherMap;
	}
	@Override
	protected String getRawResponse() {
		return requestHandler.getResponseString(); 
	}

	@Override
	protected String getMsg() {
		return MapHelper.getString(retrievedJson,
				"Msg", "");
	}

	@Override
	protected long getUpdateTime() {
		// Returns 0 when update_time is missing, which saveListCache treats as no new tick.
		return MapHelper.getLong(retrievedJson,
				"update_time", 0L);
	}

	@Override
	protected String getDeleteItems() {
		return MapHelper.getString(
				retrievedJson, "delete_items", "");
	}
}
