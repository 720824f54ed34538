package com.nd.smartcan.api2;

import com.nd.smartcan.error.NetworkException;

import java.util.Map;

/**
 * Takes headers, options, bindings, page size and last-page condition before fetching an Entity,
 * and getEntity can fail with NetworkException.
 */
public interface Repository {

   void reset();

    /**
     * 每页条数
     * @param pageSize
     */
    void setPageSize(int pageSize);

    void setJsConvertor(String jsConvertor);

    void put(String key, Object val);

    void addHeaders(Map<String, String> headers);

    void setOptions(Map<String, String> options);

    Entity getEntity(boolean process) throws NetworkException;

    void setBindings(Map<String, Object> params);

    void addBindings(Map<String, Object> params);

    void setRequestOptions(Map<String, Object> options);
    void setLastPageCondition(int condition);

}
