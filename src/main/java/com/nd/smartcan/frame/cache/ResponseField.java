/*
 * Holds the two names serialized under "response_field": key_field and sort_field. Both default to
 * empty strings, so NON_NULL keeps them in the output unless a setter stores null. There are no
 * getters; Jackson writes the annotated fields directly.
 */
package com.nd.smartcan.frame.cache;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * 用来控制服务端返回的key、 排序用的字段
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"key_field" , "sort_field"})
public class ResponseField {
	@JsonProperty("key_field")
	private String keyField= "";

	@JsonProperty("sort_field")
	private String sortField = "";
	
	@JsonIgnore
	private Map<String, Object> extras = new HashMap<String, Object>();

	@JsonProperty("key_field")
	public void setKeyField(String key_field) {
		this.keyField = key_field;
	}

	@JsonProperty("sort_field")
	public void setSortField(String sort_field) {
		this.sortField = sort_field;
	}

}
