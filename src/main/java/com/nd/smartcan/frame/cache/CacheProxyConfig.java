/*
 * Jackson-mapped bean describing one "cacheProxy" dynamic configuration: the CacheRequest to
 * cache, the mode, the offset increment, the expiry, the page size, the api, the response key and
 * sort fields and the fields to encrypt. The with* methods set a field and return this, so a
 * config is built by chaining calls. The @JsonProperty getters and setters let Jackson read and
 * write the same keys. NON_NULL drops any field left null, such as apiId, api or Encrypt. Keys are
 * written in the listed order, and unlisted ones like lastPageCondition follow them.
 */
package com.nd.smartcan.frame.cache;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nd.smartcan.cache.CacheRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于参数的缓存配置 -- 业务信息配置
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"type" , "apiId" , "mode" , "increment" , "expire" , "pagesize" , "response_field" , "api", "Encrypt"})
public class CacheProxyConfig {

	/**
	 * 动态配置类型
	 */
	@JsonProperty("type")
	private String type = "cacheProxy";
	/**
	 * 动态配置的缓存策略，通过这个配置
	 */
	@JsonProperty("apiId")
	private CacheRequest apiId;
	/**
	 * 缓存模式，默认为list
	 */
	@JsonProperty("mode")
	private String mode = "list";
	/**
	 * 见方法
	 * @see com.nd.smartcan.frame.cache.CacheProxyConfig#setIncrement(Integer)
	 */
	@JsonProperty("increment")
	private Integer increment = 0;
	/**
	 * 见方法
	 * @see com.nd.smartcan.frame.cache.CacheProxyConfig#getExpire()
	 */
	@JsonProperty("expire")
	private Integer expire = 10 * 60;
	/**
	 * 默认的每个缓存组件中包含的缓存项数目
	 * @see com.nd.smartcan.frame.cache.CacheProxyConfig#getPagesize()
	 */
	@JsonProperty("pagesize")
	private Integer pagesize = 50;
	/**
	 * 见方法
	 * @see com.nd.smartcan.frame.cache.CacheProxyConfig#getApi()
	 */
	@JsonProperty("api")
	private String api;
	/**
	 * 继续向后拉取数据的条件
	 */
	@JsonProperty("lastPageCondition")
	private int lastPageCondition = 1;

	/**
	 * 服务端返回的key
	 */
	@JsonProperty("response_field")
	private ResponseField responseField = new ResponseField();

	// @JsonIgnore keeps this map out of both serialized and parsed JSON.
	@JsonIgnore
	private Map<String, Object> extras = new HashMap<String,Object>();

	// Uses the capitalized key "Encrypt". It stays null, and so is omitted under NON_NULL, until
	// withEncryptFields is called.
	@JsonProperty("Encrypt")
	private List<String> encryptFields;

	// Only setter for type. When the JSON has no "type" key, the field keeps its default
	// "cacheProxy".
	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 实际操作的API对象
	 * @return
	 */
	@JsonProperty("apiId")
	public CacheRequest getApiId() {
		return apiId;
	}

	@JsonProperty("apiId")
	public void setApiId(CacheRequest apiId) {
		this.apiId = apiId;
	}

	// Same effect as setApiId but returns this, e.g. new
	// CacheProxyConfig().withApiId(req).withMode("list").
	public CacheProxyConfig withApiId(CacheRequest apiId) {
		this.apiId = apiId;
		return this;
	}

	@JsonProperty("mode")
	public void setMode(String mode) {
		this.mode = mode;
	}

	public CacheProxyConfig withMode(String mode) {
		this.mode = mode;
		return this;
	}

	/**
	 * 网络请求的时候，在参数中增加的位移的增量
	 */
	@JsonProperty("increment")
	public void setIncrement(Integer increment) {
		this.increment = increment;
	}

	/**
	 * 缓存过期时间
	 */
	@JsonProperty("expire")
	public Integer getExpire() {
		return expire;
	}

	// Never calling this keeps the default 10 * 60 = 600. Passing null makes NON_NULL omit
	// "expire" from the output.
	public CacheProxyConfig withExpire(Integer expire) {
		this.expire = expire;
		return this;
	}
	
	/**
	 * 设置继续向后拉取数据的条件
	 */
	public CacheProxyConfig withLastPageCondition(int lastPageCondition){
		// Being a primitive int, lastPageCondition is always serialized, even under NON_NULL. It
		// defaults to 1.
		this.lastPageCondition = lastPageCondition;
		return this;
	}

	/**
	 * 每个缓存组件中的缓存单元数量
	 * 
	 */
	@JsonProperty("pagesize")
	public Integer getPagesize() {
		return pagesize;
	}

	// Passing null omits "pagesize" from the JSON rather than writing the default 50.
	public CacheProxyConfig withPagesize(Integer pagesize) {
		this.pagesize = pagesize;
		return this;
	}

	@JsonProperty("api")
	public String getApi() {
		return api;
	}

	public CacheProxyConfig withApi(String api) {
		this.api = api;
		return this;
	}

	/**
	 * 设置服务端返回数据中作为key的字段
	 * @param keyField
     * @return
     */
	public CacheProxyConfig withKeyField(String keyField){
		// Writes into the single ResponseField made with this config, so a second call overwrites
		// the first key. The result is serialized under "response_field".
		this.responseField.setKeyField(keyField);
		return this;
	}

	/**
	 * 设置排序用的字段
	 * @param sortField
     * @return
     */
	public CacheProxyConfig withSortField(String sortField){
		this.responseField.setSortField(sortField);
		return this;
	}
	
	public CacheProxyConfig withEncryptFields(List<String> encryptFields) {
		// Copies into a new list so later changes to the caller's list don't reach this config. A
		// null argument throws NullPointerException from the ArrayList constructor.
		this.encryptFields = new ArrayList<String>(encryptFields);
		return this;
	}
}
