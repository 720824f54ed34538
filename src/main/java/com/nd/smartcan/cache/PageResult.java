/*
 * Holds one load of cached data: a page of rows with optional meta, a single detail row parsed
 * from JSON, or an error state with a message and exception. Static factories choose the source,
 * and each uses the RequestCache passed in or falls back to RequestCache.getInstance() when it is
 * null. Callers either step through rows with moveNext/moveTo, which update position, currentRow
 * and currentKey, or convert the whole load with toResult.
 */
package com.nd.smartcan.cache;

import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.MapHelper;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.datasource.QueryResultImpl;
import com.nd.smartcan.manager.SmartCanManager;
import com.nd.smartcan.net.core.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageResult {
	
	List<Map<String,Object>>	rows = null;
	Map<String,Object>			currentRow = new HashMap<String, Object>();
	/**
	 * Index of the row held in currentRow. Loaders reset it to -1 so the first moveNext lands on
	 * row 0.
	 */
	int 						position;
	int							size = 0;
	private int 				pageIndex = 0;
	private int                 totalCount = 0;
	
	Map<String,Object>			meta;
	
	RequestCache 				dataSource;
	
	String						currentKey;
	
	LoadState					state;
	String						message;
	Exception         exception ;

	
	public Exception getException() {
		return exception;
	}

	public enum LoadState{
		/**
		 * 使用本地缓存
		 */
		useCache,
		/**
		 * 使用本地缓存,但本地缓存已经超时(strict),需要显示刷新
		 */
		useCacheNeedRefresh,
		/**
		 * 成功请求
		 */
		requestSuccess,
		/**
		 * 远程请求失败
		 */
		requestFailed,
		/**
		 * 需要登陆
		 */
		needLogin,
		/**
		 * 无权限
		 */
		permissionDeny,
		/**
		 * 连接失败
		 */
		connectFailed,
		/**
		 * 被踢
		 */
		kickOut,
		/**
		 * 服务器错误
		 */
		serverFailed,
		/**
		 * 保留纯本地缓存
		 */
		keepLocalCache,
		/**
		 * 局部更新 增量未完成
		 */
		incrementNotFinish,
		/**
		 * 局部更新 增量完成
		 */
		incrementFinish
	}
	
	/**
	 * 构建一个失败错误
	 */
	public static PageResult ofError(LoadState state,String error){
		return ofErrorWithException(state, error, null);
	}
	
	/**
	 * Error results have no rows, so toResult yields an empty result and getSize is 0.
	 */
	public static PageResult ofErrorWithException(LoadState state,String error ,ApiException e){
		PageResult pr = new PageResult(null);
		pr.state = state;
		pr.message = error;
		pr.exception = e ;
		return pr;
	}
	
	public static PageResult ofRequest(String dsKey, CacheRequest cr,String lastSeq,int page,RequestCache dataSource)
	{
		return ofRequestPage(dsKey, cr, lastSeq, page, 0, dataSource);
	}
	
	public static PageResult ofRows(List<Map<String, Object>> rows, Map<String, Object> meta, int pageIndex)
	{
		PageResult pr = new PageResult(null);
		
		// Long values in rows and meta are converted before they are stored.
		MapHelper.convertLongsInList(rows);
		MapHelper.convertLongsInMap(meta);
		
		pr.setRows(rows, meta, pageIndex);
		return pr;
	}
	
	public static PageResult ofRequestPage(String dsKey, CacheRequest cr,String lastSeq,int page,int pagesize,RequestCache dataSource)
	{
		PageResult pr = new PageResult(dataSource);
		pr.loadRequestPage(dsKey, cr, lastSeq, page, pagesize);
		return pr;
	}
	
	public static PageResult ofPagedQuery(String wc, CacheRequest cacheRequest, boolean hasMember, int page, int pagesize,RequestCache dataSource)
	{
		PageResult pr = new PageResult(dataSource);
		pr.loadPage(wc, cacheRequest, hasMember, page, pagesize);
		return pr;
	}
	
	public static PageResult ofCache(String query, CacheRequest cacheRequest,RequestCache dataSource){
		PageResult pr = new PageResult(dataSource);
		pr.loadQuery(query);
		return pr;
	}
	
	public static PageResult ofJson(String json){
		PageResult pr = new PageResult(null);
		pr.parseJson(json);
		return pr;
	}
	
	private PageResult(RequestCache dataSource){
		this.dataSource = dataSource;
	}
	
	private void loadPage(String wc, CacheRequest cacheRequest, boolean hasMember, int page, int pagesize){
		position = -1;
		// Rows and total come from two separate RequestCache calls with the same where clause, so
		// getTotal reports the full match count rather than this page's size.
		rows = getDataSource().queryRows(wc, cacheRequest, hasMember, page, pagesize);
		size = rows.size();
		
		totalCount = getDataSource().countRows(wc, cacheRequest, hasMember);
		pageIndex = page;
	}
	
	public void loadQuery(String query){
		parseJson(getDataSource().getDetailData(query));
	}
	
	public void parseJson(String json){
		// size is 1 for any non-empty JSON and 0 otherwise, while rows stays null, so the parsed
		// map is reached through getCurrentRow or toResult.
		if (!StringUtils.isEmpty(json))
			size = 1;
		else
			size = 0;
		currentRow = new JsonDocument(json).toMap();
		MapHelper.convertLongsInMap(currentRow);
	}
	
	public void loadRequestPage(String dsKey, CacheRequest cr,String lastSeq,int page,int pagesize)
	{
		position = -1;
		rows = getDataSource().getListPage(dsKey, cr, lastSeq, page, pagesize);
		meta = getDataSource().getListGlobal(dsKey, lastSeq, page);
		size = rows.size();
		pageIndex = page;
	}
	
	public void setRows(List<Map<String, Object>> rows, Map<String, Object> meta, int pageIndex)
	{
		position = -1;
		this.rows = rows;
		this.meta = meta;
		size = rows.size();
		this.pageIndex = pageIndex;
	}
	
	public QueryResultImpl toResult(){
		// Paged loads hand over their row list. A detail or error load has null rows, so its
		// currentRow is wrapped as a one-row list, or as an empty list when the map is empty.
		if (rows != null){
			return SmartCanManager.getInstance().getResultFactory().fromRows(rows, true);
		}else{
			List<Map<String, Object>> alist = new ArrayList<Map<String,Object>>();
			if (!currentRow.isEmpty())
				alist.add(currentRow);
			return SmartCanManager.getInstance().getResultFactory().fromRows(alist, true);
		}
	}
	
	public int getTotal(){
		// A positive count from a paged query wins; otherwise the meta _total is used, and 0 when
		// there is no meta.
		if (totalCount > 0) return totalCount;
		if (meta == null) return 0;
		return MapHelper.getInt(meta, "_total", 0);
	}
	
	public String getLastSeq(){
		if (meta == null) {
			return "";
		}
		// Returns null when meta exists but has no _last_seq.
		return (String)meta.get("_last_seq");
	}
	
	public Map<String,Object> getMeta(){
		return meta;
	}
	
	public RequestCache getDataSource(){
		// Created lazily, so factories given null, and ofRows/ofJson, still reach the shared
		// RequestCache when a load method is called later.
		if (dataSource == null){
			dataSource = RequestCache.getInstance(); 
		}
		return dataSource;
	}
	
	/**
	 * 移动到下一条数据
	 */
	public boolean moveNext(){
		return moveTo(position+1);
	}
	
	/**
	 * 移动到指定数据
	 */
	public boolean moveTo(int position){
		// Out-of-range positions, including any move on an empty result, return false and leave
		// position and currentRow unchanged.
		if (position < 0 || position >= size) return false;
		
		this.position = position;
		this.currentRow = rows.get(position);
		// currentKey falls back to "0" when the row has no _key.
		currentKey = MapHelper.getString(currentRow, "_key", "0");
		return true;
	}
	
	/**
	 * 获取记录数
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * 获取当前页码
	 */
	public int getPageIndex() {
		return pageIndex;
	}
	
	/**
	 * 获取当前行数据
	 */
	public Map<String,Object> getCurrentRow(){
		return currentRow;
	}

	/**
	 * 获取该次请求的状态
	 */
	public LoadState getState(){
		return state;
	}
}
