/*
 * Builds named Repository sources from option maps and loads them together. save passes a map to
 * createSource, which picks a builder from "type" and then applies the settings all sources share.
 * load binds the global variables into every source and then collects one Entity per source name.
 * A "combine" source looks up sources that were saved earlier by name, so those must be saved
 * first. reset, addBindings and setOptions forward to every saved source.
 */
package com.nd.smartcan.datasource;

import android.util.Log;

import com.nd.smartcan.json.MapHelper;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.api2.Repository;
import com.nd.smartcan.api2.Store;
import com.nd.smartcan.cache.CacheProxy;
import com.nd.smartcan.cache.CacheProxyFactory;
import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.cache.IncrementCacheProxy;
import com.nd.smartcan.cache.NextPageLoader;
import com.nd.smartcan.cache.PagingCacheProxy;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.frame.init.GlobalConfig;
import com.nd.smartcan.http.HttpTask;
import com.nd.smartcan.manager.SmartCanManager;
import com.nd.smartcan.datalayer.request.RemoteRequest;
import com.nd.smartcan.datalayer.storage.DbPageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class DataSourceManager implements Store {

	/**
	 * Each call replaces the source under that key. An unknown "type" leaves no source under the key.
	 */
	static final String tag = DataSourceManager.class.getSimpleName();

	/**
	 * Created on the first save. Until then it is null, and getSource, reset, addBindings and
	 * setOptions test for that.
	 */
	protected Map<String, Repository> sources;
	protected List<Object> pendingItems = new ArrayList<Object>();
	protected Lock lock = new ReentrantLock();
	protected static Map<String, Object> sharedOptions = new HashMap<String, Object>();
	public Repository getSource(String key) {
		if (this.sources == null) {
			Log2.info(DataSourceManager.class, key + ": this source didn't exist");
			return null;
		}

		return this.sources.get(key);
	}

	@Override
	public void save(String key, Map<String, Object> options) {
		if (this.sources == null) {
			this.sources = new HashMap<String, Repository>();
		}

		Repository newSource = this.createSource(options);
		if (newSource != null)
			this.sources.put(key, newSource);
		else
			this.sources.remove(key);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Repository createSource(Map<String, Object> options) {
		// The type is matched without regard to case. A null or unmatched type leaves newSource
		// null, so none of the shared settings below are applied and save removes the key.
		String type = (String)options.get("type");
		Repository newSource = null;
		Log.d(tag,"[makeDataSource] type="+type);

		if ("db".equalsIgnoreCase(type)) {
			newSource = new DbPageLoader((String)options.get("sql"));
		} else if ("cacheProxy".equalsIgnoreCase(type)) {
			newSource = this.createCacheProxy(options);
		} else if ("cacheSearch".equalsIgnoreCase(type)) {
			newSource = this.createCacheSearch(options);
		} else if ("PenddingRequest".equalsIgnoreCase(type)) {
			// Builds a remote request from api_ns and api_name, with ref_type passed alongside.
			newSource = new RemoteRequest(new CacheRequest((String)options.get("api_ns"), (String)options.get("api_name")), (String)options.get("ref_type"));
		} else if ("listMap".equalsIgnoreCase(type)) {
			newSource = new ListDataSource((List)options.get("data"), true);
		} else if ("combine".equalsIgnoreCase(type)) {
			// Names are resolved through getSource when the source is created, so a name saved
			// later is not seen. A name that is not found adds null to the list.
			newSource = this.createCombined((List<String>)options.get("list"));
		} else if ("incrementCache".equalsIgnoreCase(type)) {
			newSource = this.createIncrementCache(options);
		}

		// pagesize is read as a string and parsed with Integer.valueOf, which throws
		// NumberFormatException for a non-numeric value.
		String ps = MapHelper.getString(options, "pagesize", null);
		if (newSource != null) {
			if (ps != null)
				newSource.setPageSize(Integer.valueOf(ps));
			// Defaults to 1. createCacheProxy reads the same key again for proxy.setMode.
			newSource.setLastPageCondition(MapHelper.getInt(options, "lastPageCondition", 1));
			// "alias" feeds addHeaders and "action_field" feeds setOptions, which DataSourceBase
			// stores as headers and extraHeaders.
			Map<String, String> headers = (Map<String, String>) options.get("alias");
			if (headers != null)
				newSource.addHeaders(headers);

			Map<String, String> opt = (Map<String, String>) options.get("action_field");
			if (opt != null)
				newSource.setOptions(opt);

			// The whole options map becomes the source's bindings, including the keys already used
			// above.
			newSource.setBindings(options);

			String js_convertor =  MapHelper.getString(options, "js_convertor", "");
			if (!StringUtils.isEmpty(js_convertor)) {
				newSource.setJsConvertor(js_convertor);
			}
		}
		return newSource;
	}

	@SuppressWarnings("unchecked")
	protected Repository createCacheProxy(Map<String, Object> options) {

		// classId takes precedence. js_parser is used only when classId is empty, so classId ""
		// with js_parser "p" gives "p".
		String js_parser = MapHelper.getString(options, "classId", "");
		Map<String, Object> cache_key = (Map<String, Object>) options.get("apiId");
		// apiId must be a map with ns and name; languageSensitive is cast to Boolean.
		CacheRequest ck = new CacheRequest((String) cache_key.get("ns"), (String)cache_key.get("name"), (Boolean)cache_key.get("languageSensitive"));

		String js_parser2 = MapHelper.getString(options, "js_parser", "");
		if (!StringUtils.isEmpty(js_parser2) && StringUtils.isEmpty(js_parser))
			js_parser = js_parser2;

		Object apiInfo = options.get("api");
		String url = null;
		String body = null;
		Map<String, Object> params = null;
		// api is either a bare URL string or a map with url and param. A string param becomes the
		// raw POST body, and any other param is treated as a parameter map.
		if (apiInfo instanceof String) {
			url = (String)apiInfo;
		} else {
			Map<String, Object> api = (Map<String, Object>) apiInfo;
			url = (String) api.get("url");

			Object item = api.get("param");
			if (item instanceof String) {
				body = (String)item;
			} else {
				params = (Map<String, Object>)item;
			}
		}

		url = resolveConfigRefs(url);
		// The flag is params == null, so it is true both for a bare URL and for a string body.
		HttpTask task = new HttpTask(url, params == null);
		try {
			// A body takes precedence over parameters. A JSONException from either call is logged
			// and the task is still used.
			if (body != null)
				task.setPostBody(body);
			else if (params != null)
				task.addPostParams(params);
		} catch (JSONException e) {
			Log2.debug(this.getClass(), "" + e.getMessage());
		}

		Map<String, String> headers = (Map<String, String>) options.get("header");
		if (headers != null)
			task.addHeaders(headers);

		// Defaults to "list"; any other mode gives a detail proxy.
		String mode = MapHelper.getString(options, "mode", "list");
		CacheProxy proxy = null;
		if (mode.equalsIgnoreCase("list")) {
			proxy = CacheProxyFactory.createListProxy(task, ck, js_parser);
		} else {
			proxy = CacheProxyFactory.createDetailProxy(task, ck, js_parser);
		}
		// No proxy for an unknown class or parser: no source, as for an unknown type
		if (proxy == null)
			return null;

		long expire = MapHelper.getLong(options, "expire", 0);
		proxy.setExpire(expire);

		int inc = MapHelper.getInt(options, "increment", 0);
		// Any increment above 0 turns increment mode on; createIncrementCache forces 1.
		proxy.setIncrementMode(inc > 0);

		// request_field names the request keys for last sequence, page, page size and start. Empty
		// or missing entries leave the proxy's own keys.
		Map<String, Object> req = (Map<String, Object>) options.get("request_field");
		if (req != null) {
			String last = MapHelper.getString(req, "last_seq", "");
			String page = MapHelper.getString(req, "page", "");
			String page_size = MapHelper.getString(req, "page_size", "");
			String start = MapHelper.getString(req, "start", "");

			if (!StringUtils.isEmpty(last))
				proxy.setLastSeqKey(last);
			if (!StringUtils.isEmpty(page))
				proxy.setPageKey(page);
			if (!StringUtils.isEmpty(page_size))
				proxy.setPageSizeKey(page_size);
			if (!StringUtils.isEmpty(start))
				proxy.setStartKey(start);
		}

		// response_field names the key and sort fields in the same way; empty entries are skipped.
		Map<String, Object> rep = (Map<String, Object>) options.get("response_field");
		if (rep != null) {
			String key = MapHelper.getString(rep, "key_field", "");
			String sort = MapHelper.getString(rep, "sort_field", "");

			if (!StringUtils.isEmpty(key))
				proxy.setKeyField(key);
			if (!StringUtils.isEmpty(sort))
				proxy.setSortField(sort);
		}

		proxy.setMode(MapHelper.getInt(options, "lastPageCondition", 1));

		List<String> ec = (List<String>)MapHelper.getObject(options, "Encrypt");
		proxy.setEncryptFields(ec);

		// The configured proxy is wrapped for paging, and createIncrementCache relies on this
		// return type in its cast.
		return new PagingCacheProxy(proxy);
	}

	protected Repository createIncrementCache(Map<String, Object> options) {
		// These writes change the caller's map, so createSource's later steps and any reuse of the
		// same map see increment 1 and mode "list".
		options.put("increment", 1);
		options.put("mode", "list");

		@SuppressWarnings("unchecked")
		Map<String, Object> cache_key = (Map<String, Object>) options.get("apiId");
		CacheRequest ck = new CacheRequest((String) cache_key.get("ns"), (String)cache_key.get("name"), (Boolean)cache_key.get("languageSensitive"));

		PagingCacheProxy source = (PagingCacheProxy) this.createCacheProxy(options);
		// A null means createCacheProxy found no proxy, and it leads to no source, as for an
		// unknown type.
		if (source == null)
			return null;
		return new IncrementCacheProxy(source, ck);
	}

	protected Repository createCacheSearch(Map<String, Object> options) {
		@SuppressWarnings("unchecked")
		Map<String, Object> cache_key = (Map<String, Object>) options.get("apiId");
		CacheRequest ck = new CacheRequest((String) cache_key.get("ns"), (String)cache_key.get("name"), (Boolean)cache_key.get("languageSensitive"));

		String wc = MapHelper.getString(options, "wc", "");
		// Any value above 0 turns on the member-private flag.
		int member_private = MapHelper.getInt(options, "member_private", 0);
		return new NextPageLoader(ck, wc, member_private > 0);
	}

	private Repository createCombined(List<String> list) {
		List<Repository> res = new ArrayList<Repository>();
		for (String sc : list) {
			Repository src = this.getSource(sc);
			res.add(src);
		}
		return new CompositeDataSource(res);
	}



	@Override
	public boolean reset() {
		// Returns false only when nothing was ever saved; an empty map still returns true.
		if (this.sources == null)
			return false;

		for (Map.Entry<String, Repository> sc : this.sources.entrySet()) {
			sc.getValue().reset();
		}

		return true;
	}



	@Override
	public void addBindings(Map<String, Object> params) {
		if (this.sources == null || this.sources.size() <= 0)
			return;
		for (Map.Entry<String, Repository> sc : this.sources.entrySet()) {
			sc.getValue().addBindings(params);
		}
	}



	@Override
	public void setOptions(Map<String, Object> options) {
		// The lookup is only logged. The whole map is handed to each source's setRequestOptions.
		if (options != null)
			Log.d(tag, "[setOptions] "+"options[_maf_no_authorization]=" + options.get("_maf_no_authorization"));
		if (this.sources == null)
			return;

		for(Map.Entry<String, Repository> entry : this.sources.entrySet()) {
			Log.d(tag, "entry["+entry.getKey()+"] setOption");
			Repository source = entry.getValue();
			source.setRequestOptions(options);
		}
	}

    /**
     * 解析${Config:key.name}信息
     */
    private String resolveConfigRefs(String key) {
        Pattern realKeyPattern = Pattern
                .compile("\\$\\{Config:([a-zA-Z0-9_]+)\\.([a-zA-Z0-9_\\.]+)\\}");
        Matcher matcher = realKeyPattern.matcher(key);
        while (matcher.find()) {
            String keyref = matcher.group(0);
            String sec = matcher.group(1);
            String item = matcher.group(2);
            String value = GlobalConfig.getProperty(sec + "." + item);
            return key.replace(keyref, value == null ? "" : value);
        }
        return key;
    }


	@Override
	public Map<String, Entity> load(boolean forceOnline) throws NetworkException {
		// Globals are bound before any fetch so each source sees them in its bindings.
		GlobalVariables.bindTo(this);

		// Expects at least one prior save, since sources is dereferenced here.
		Map<String, Entity> results = new HashMap<String, Entity>(this.sources.size());

		for (Map.Entry<String, Repository> item : this.sources.entrySet()) {
			Repository src = item.getValue();
			// Sources are fetched in HashMap order. A NetworkException from any source ends the
			// load without returning the results gathered so far.
			Entity res = src.getEntity(forceOnline);
			results.put(item.getKey(), res);
		}

		return results;
	}
}
