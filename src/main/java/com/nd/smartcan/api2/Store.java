package com.nd.smartcan.api2;

import com.nd.smartcan.error.NetworkException;

import java.util.Map;

/**
 * Loads entities as a string-keyed map, which can fail with NetworkException, and saves sources,
 * binds parameters and options into them and resets them through parameter maps.
 */
public interface Store {
    /**
     * 加载数据
     * @throws NetworkException
     */
    Map<String, Entity> load(boolean process)throws NetworkException;

    void save(String entityName, Map<String, Object> params);

    void setOptions(Map<String, Object> options);
    void addBindings(Map<String, Object> params);

    boolean reset();
 }
