/*
 * Shared base for Repository implementations: it holds paging settings, two header maps, a JS
 * convertor name and two binding maps that subclasses read when building results. A subclass
 * produces an Entity in getEntity and then calls applyTemplate, which copies that result's records
 * and metadata into a template result that is reused until reset. Values given to put or
 * addBindings are stored under "${key}" keys, while setBindings keeps its map as given.
 */
package com.nd.smartcan.datasource;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.api2.Repository;

import java.util.HashMap;
import java.util.Map;

public abstract class DataSourceBase implements Repository {

	/**
	 * -1 means no page has been loaded yet; reset puts it back to -1.
	 */
	protected int currentPage = -1;

	/**
	 * Default page size until setPageSize or a "pagesize" option changes it.
	 */
	protected int pageSize = 100;
	protected int lastPageCondition;
	protected boolean enabled = false;

	protected Entity result;
	protected Entity resultTemplate;
	protected Map<String, String> headers;
	protected Map<String, String> extraHeaders;
	protected Object extra = null;

	protected String jsConvertor = null;

	/**
	 * Holds the map from setBindings as given. DataSourceManager passes its whole options map
	 * here.
	 */
	protected Map<String, Object> context;
	/**
	 * Created on the first put and keyed by "${name}" placeholders, not by the plain names.
	 */
	protected Map<String, Object> params;

	@Override
	public void setLastPageCondition(int condition) {
		this.lastPageCondition = condition;
	}


	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	@Override
	public void addHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public void setOptions(Map<String, String> options) {
		this.extraHeaders = options;
	}

	public void applyTemplate(Entity newResult) {
		// The template instance is reused until reset clears it. setChildren appends, so
		// children from successive results accumulate until the next reset.
		if (this.resultTemplate == null) {
			try {
				// The template is built from the result's own runtime class through its no-arg
				// constructor, so it has the same Entity type as the first result.
				this.resultTemplate = newResult.getClass().newInstance();
			} catch (InstantiationException e) {
				Log2.debug(this.getClass(), ""+e.getMessage());
			} catch (IllegalAccessException e) {
				Log2.debug(this.getClass(), ""+e.getMessage());
			}
		}

		this.resultTemplate.setChildren(newResult.getChildren());
		// For QueryResultImpl, this copies the total count, the finished and has-more flags, and
		// stamps this source's page size.
		this.resultTemplate.setTotal(newResult.getTotal());
		this.resultTemplate.setPageIndex(newResult.getPageIndex());
		this.resultTemplate.setPageSize(this.pageSize);
		this.resultTemplate.setFinished(newResult.isFinished());
		this.resultTemplate.setHasMore(newResult.hasMore());
		this.resultTemplate.setHeaders(this.headers);
		this.resultTemplate.setExtras(this.extraHeaders);
		this.resultTemplate.setJsConvertor(this.jsConvertor);
		this.resultTemplate.setProperties(newResult.getProperties());
		if (this.extra != null)
			this.resultTemplate.setExtra(this.extra);
	}

	@Override
	public void setJsConvertor(String jsConvertor) {
		this.jsConvertor = jsConvertor;
	}


	@Override
	public void setBindings(Map<String, Object> params) {
		this.context = params;
	}

	@Override
	public void addBindings(Map<String, Object> options) {
		if (options == null)
			return;
		// Each entry goes through put, so a subclass override of put also receives these values;
		// CompositeDataSource uses this to forward them to its children.
		for (String item : options.keySet()) {
			this.put(item, options.get(item));
		}
	}

	@Override
	public void setRequestOptions(Map<String, Object> options) {
		
	}

	@Override
	public void put(String key, Object options) {
		if (this.params == null) {
			this.params = new HashMap<String, Object>();
		}
		// For example, put("uid", 7) stores 7 under the key "${uid}".
		this.params.put(String.format("${%1$s}", key), options);
	}

	@Override
	public void reset() {
		// params and context are kept, so bindings survive a reset while the page and the results
		// start over.
		this.currentPage = -1;
		this.result = null;
		this.resultTemplate = null;
	}

}
