/*
 * CacheRequest holds the cache namespace, the name and the language flag that are passed with
 * every cache read and write. In JSON they appear as "ns", "name" and "languageSensitive".
 */
package com.nd.smartcan.cache;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CacheRequest {

	@JsonProperty("ns")
	public String name;
	/**
	 * The JSON key "name" fills the value field, not the name field.
	 */
	@JsonProperty("name")
	public String value;
	@JsonProperty("languageSensitive")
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
