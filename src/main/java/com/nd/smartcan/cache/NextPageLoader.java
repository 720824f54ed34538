/*
 * Loads one page of cached list rows per call, using a where clause fixed at construction.
 * getEntity advances currentPage. queryPage binds the inherited params into the where clause and
 * asks PageResult for that page and its total from the shared RequestCache. applyResult then
 * copies the rows and paging data into the inherited result before the template is applied.
 */
package com.nd.smartcan.cache;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datasource.DataSourceBase;
import com.nd.smartcan.api2.Entity;
import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.datalayer.storage.DbPageLoader;

public class NextPageLoader extends DataSourceBase {
	private CacheRequest 		cacheRequest;
	private String 				whereClause;
	private boolean				hasMember;

	
	public NextPageLoader(CacheRequest cacheRequest, String whereClause, boolean hasMember){
		this.cacheRequest = cacheRequest;
		this.whereClause = whereClause;
		this.hasMember = hasMember;
	}
	
	protected PageResult queryPage(int pageIndex){
		Log2.info(getClass(),"old wc="+whereClause);
		String newWhereClause =  DbPageLoader.bindParams(params, whereClause);
		Log2.info(getClass(),"new wc="+newWhereClause);
		return PageResult.ofPagedQuery(newWhereClause, cacheRequest, hasMember, pageIndex, getPageSize(), RequestCache.getInstance());
	}
	
	private void applyResult(PageResult pr){
		result = pr.toResult();
		int total = pr.getTotal();
		result.setTotal(total);
		result.setPageIndex(currentPage);
		result.setPageSize(pageSize);
		
		result.setFinished(false);
		result.setHeaders(headers);
		result.setExtras(extraHeaders);
		
		// This is the last page when the rows up to and including it cover the total. With
		// pageSize 20 and total 45, page 1 gives 40 < 45, so more remain; page 2 gives 60 >= 45,
		// so none do.
		if ((currentPage+1)*pageSize >= total){
			Log2.info(getClass(), "nextPage pagesize="+pageSize+" count="+pr.getSize()
					+ " total="+total+" can't load more.");
			result.setHasMore(false);
		}else{
			Log2.info(getClass(), "nextPage pagesize="+pageSize+" count="+pr.getSize()
					+ " total="+total+" can load more.");
			result.setHasMore(true);
		}
		applyTemplate(result);
	}
	
	@Override
	public Entity getEntity(boolean force) throws NetworkException {
		currentPage ++;
		PageResult pr = queryPage(currentPage);
		applyResult(pr);
		return result;
	}

}
