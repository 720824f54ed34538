/*
 * Selects list paging behaviour or single detail-response caching.
 */
package com.nd.smartcan.cache;

enum CacheType {
	listCache, detailCache
}
