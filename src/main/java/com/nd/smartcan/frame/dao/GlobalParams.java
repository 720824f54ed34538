/*
 * Keeps process-wide request parameters and pushes each one to the datasource's GlobalVariables,
 * to ClientResource's global params and to a local map that getParam reads. loadFromProperties
 * fills them from the classpath resource /http_global_param.properties at startup.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.datasource.GlobalVariables;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ClientResource;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class GlobalParams {

    /**
     * Only this map backs getParam; a repeated name overwrites the earlier value here.
     */
    private static Map<String, Object> params = new HashMap<String, Object>();

    private GlobalParams() {
    }

    public static void putParam(String name, Object value) {
        GlobalVariables.putGlobal(name, value);

        ClientResource.setGlobalParam(name, value);

        params.put(name, value);
    }

    public static Object getParam(String name) {
        return params.get(name);
    }

    public static void loadFromProperties() {
        try {
            Properties prop = new Properties();
            // getResourceAsStream returns null when the file is absent, and Properties.load then
            // throws, which lands in the catch below.
            prop.load(GlobalParams.class.getResourceAsStream("/http_global_param.properties"));
            Enumeration<?> names = prop.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = prop.getProperty(name);
                Log2.info(GlobalParams.class, "load http global param ,name=" + name + " value="
                        + value);
                putParam(name, prop.getProperty(name));
            }
        } catch (Exception e) {
            Log2.info(GlobalParams.class, "http_global_param.properties not found , ignore");
        }

    }
}
