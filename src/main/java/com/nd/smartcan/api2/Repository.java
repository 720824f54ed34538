package com.nd.smartcan.api2;

import com.nd.smartcan.error.NetworkException;

import java.util.Map;

/**
 * Takes headers, options, bindings, mode and timeout before fetching an Entity, and getEntity can
 * fail with NetworkException.
 */
public interface Repository {

   void getInstance();

    /**
     * 模式
     * @param mode
     */
    void setMode(int mode);

    void hasTable(String name);

    void put(String key, Object val);

    void addHeaders(Map<String, String> headers);

    void setOptions(Map<String, String> options);

    Entity getEntity(boolean process) throws NetworkException;

    void setBindings(Map<String, Object> params);

    void addBindings(Map<String, Object> params);

    void removeBindings(Map<String, Object> params);
    void setTimeout(int timeout);

}
