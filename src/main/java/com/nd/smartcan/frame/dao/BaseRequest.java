/*
 * Holds the CacheRequest that identifies this DAO's cached data, together with the trace ids sent
 * with requests. The constructor derives the request from the entity class and the useCache flag.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.cache.CacheRequest;

import java.util.UUID;

public abstract class BaseRequest<T> extends TypedDao<T> {

    private boolean useDefault = false;
    private CacheRequest requestParam;
    private CacheRequest requestParamCopy;
    private boolean fromCache;
    private String traceId;
    private boolean sampled;
    private int sampleFlag = 1;


    /**
     * initNames runs from the constructor before subclass fields are initialised, so overrides of
     * useCache or initNames must not rely on subclass state.
     */
    protected BaseRequest() {

        initNames();
    }

    @SuppressWarnings("unchecked")
    protected void initNames() {
        // 拿去你的entity类的类型并实例化
        Class<?> clazz = getEntityClass();
        String entityName = clazz.getSimpleName();
        String moduleName;
        if (clazz.getPackage() != null) {
            // For example, an entity a.b.User gives the module "a_b" and the entity "User"; a
            // class with no package uses its simple name for both.
            moduleName = clazz.getPackage().getName().replace(".", "_");
        } else {
            moduleName = entityName;
        }
        setRequest(new CacheRequest(moduleName, entityName, useCache()), false);
    }

    /**
     * 是否使用缓存
     *
     * @return 返回true 表示使用缓存
     */
    protected boolean useCache() {
        return false;
    }

    public void setRequest(CacheRequest requestParam, boolean fromCache) {
        setRequest(requestParam, fromCache, null);
    }

    public void setRequest(CacheRequest requestParam, boolean fromCache,
                           CacheRequest requestParamCopy) {
        sampled = true;
        this.requestParam = requestParam;
        this.fromCache = fromCache;
        this.requestParamCopy = requestParamCopy;
    }

    public CacheRequest getRequestParam() {
        return requestParam;
    }

    /**
     * 拼装API的路径
     *
     * @return
     */
    protected abstract String getPathName();

    /**
     * sampleFlag is private, starts at 1 and is not changed in this class, so this returns true.
     */
    public final boolean isSampled() {
        return sampleFlag == 1;
    }

    /**
     * Generated once per instance: a random UUID with its hyphens removed, giving 32 hex
     * characters that are reused on later calls.
     */
    public final String getTraceId() {
        if (traceId == null) {
            traceId = UUID.randomUUID().toString();
            traceId = traceId.replace("-", "");
        }
        return traceId;
    }

    public final String getSpanId() {
        // The first 16 of the trace id's 32 characters, so the span id and trace id share a
        // prefix.
        return getTraceId().substring(0, 16);
    }

}
