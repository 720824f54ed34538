package com.nd.smartcan.frame.cache;

import com.d.a.a.o;
import com.d.a.a.r;
import com.d.a.a.u_2;
import com.d.a.a.w;

import java.util.HashMap;
import java.util.Map;

/**
 * 用来控制服务端返回的key、 排序用的字段
 */
@r(a = r.a_2.NON_NULL)
@w(a = {"key_field" , "sort_field"})
public class ResponseField {
	// Both fields start as empty strings, not null.
	@u_2(a = "key_field")
	private String keyField= "";

	@u_2(a = "sort_field")
	private String sortField = "";
	
	@o
	private Map<String, Object> extras = new HashMap<String, Object>();

	// The setters accept null, which replaces the empty-string default.
	@u_2(a = "key_field")
	public void setKeyField(String key_field) {
		this.keyField = key_field;
	}

	@u_2(a = "sort_field")
	public void setSortField(String sort_field) {
		this.sortField = sort_field;
	}

}
