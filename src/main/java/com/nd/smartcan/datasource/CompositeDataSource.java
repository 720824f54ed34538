package com.nd.smartcan.datasource;

import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.api2.Repository;
import com.nd.smartcan.error.NetworkException;

import java.util.List;

/**
 * Groups several repositories so that paging size, bound values and resets reach each one in list
 * order. A null list is tolerated by every method.
 */
public final class CompositeDataSource extends DataSourceBase {

	private List<Repository> sources;
	private int index = 0;

	public CompositeDataSource(List<Repository> sources) {
		this.sources = sources;
		this.index = 0;
	}


	@Override
	public void setPageSize(int size) {
		// The page size is kept locally even when there are no children to forward it to.
		this.pageSize = size;
		if (this.sources == null) {
			return;
		}
		for (Repository sc : this.sources) {
			sc.setPageSize(size);
		}
	}


	@Override
	public void put(String key, Object value) {
		if (this.sources == null) {
			return;
		}
		for (Repository sc : this.sources) {
			sc.put(key, value);
		}
	};


	@Override
	public void reset() {
		// The position is reset before the null check, so a reset always rewinds this source.
		this.index = 0;
		if (this.sources == null) {
			return;
		}

		for (Repository sc : this.sources) {
			sc.reset();
		}
	}

	/**
	 * Pages through the sources in list order: the current source's page is returned, and once it
	 * has no more pages the next call moves to the next source, so "more" stays set until the last.
	 */
	@Override
	public Entity getEntity(boolean networkOnly) throws NetworkException {
		if (this.sources == null || this.sources.isEmpty()) {
			return null;
		}
		Entity entity = this.sources.get(this.index).getEntity(networkOnly);
		if (!entity.hasMore() && this.index + 1 < this.sources.size()) {
			this.index++;
			entity.setHasMore(true);
		}
		return entity;
	}
}
