package com.nd.smartcan.cache;

/**
 * Header name/value pair for one cached request. When acceptLanguage is set, the current
 * Accept-Language also goes into the cache identifier.
 */
public class CacheRequest {

	public String name;
	public String value;
	public boolean acceptLanguage;

	public CacheRequest() {
		this.name = "";
		this.value = "";
		this.acceptLanguage = false;
	}

	public CacheRequest(String headerName, String headerValue) {
		this.name = headerName;
		this.value = headerValue;
		this.acceptLanguage = false;
	}

	public CacheRequest(String headerName, String headerValue,
			boolean bAcceptLang) {
		this.name = headerName;
		this.value = headerValue;
		this.acceptLanguage = bAcceptLang;
	}
}
