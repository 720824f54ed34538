package com.nd.smartcan.frame.dao;

import com.nd.smartcan.cache.RequestCache;
import com.nd.smartcan.frame.datalayer.ListDataLayer;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.net.core.ClientResource;

import java.util.Map;

public abstract class ListDao<T> extends BaseDao<T> {

	/**
	 * 刷新列表数据并按参数获取
	 * 
	 * @param values
	 */
	public void query(Map<String, Object> values) throws DataException {
		// Order matters: increment and refresh first, then onStore and the caller's values, then
		// the fetch.
		ListDataLayer<T> parent = listTask();
		parent.getDataSource().setIncrement(1);
		parent.refresh();
		onStore(parent.getDataLayer());
		parent.insertData(values);
		parent.fetchDetail(true);
	}

	public boolean exists(Map<String, Object> values) {
		return getListTick(values) > 0;
	}

	/**
	 * Reads the cached list tick keyed by the MD5 hex of the expanded URI, which includes the given
	 * values and __count set to the page size. A missing entry is passed to parseLong.
	 */
	protected long getListTick(Map<String, Object> values) {
        String api = buildListRequest().getApi();
		ClientResource res = new ClientResource(api);
		res.addUriParams(values);
		res.addUriParam("__count", buildListRequest().getPagesize());
		String key = StringUtils.md5Hex(res.expandUri().getBytes());
		String v = RequestCache.getInstance().getListTick(key);
		return StringUtils.parseLong(v);
	}
}
