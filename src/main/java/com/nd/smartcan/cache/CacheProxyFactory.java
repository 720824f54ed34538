/*
 * Builds CacheProxy instances from a parser name and prepares them as list or detail proxies. An
 * empty name gives the built-in CacheProxyImpl, a name ending in ".js" gives an instance of a
 * stored proxy class tagged with the script name, and any other name is loaded as a class by
 * reflection. Each failure is logged and yields null, which the public create methods pass back to
 * the caller.
 */
package com.nd.smartcan.cache;

import android.annotation.SuppressLint;

import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.http.HttpTask;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class CacheProxyFactory {

    /**
     * Returns null when instantiation fails; callers check for this.
     */
    protected static CacheProxy createProxy(String parserName) {

        CacheProxy result = null;

        boolean nativeParser = StringUtils.isEmpty(parserName);

        if (nativeParser) {
            result = new CacheProxyImpl();
        } else if (parserName.endsWith(".js")) {
            try {
                result = (CacheProxy) jsProxyClass.newInstance();
                // The script name travels to the proxy as the js_parser header.
                result.putHeader("js_parser", parserName);
            } catch (Exception e) {

                Log2.info(CacheProxyFactory.class,
                        "invalid cacheproxy js implement");

            }
        } else {
            // An unknown class gives null here; the newInstance call then throws, and the catch
            // below turns that into a null result.
            Class<?> proxyClass = loadClass(parserName);
            try {
                result = (CacheProxy) proxyClass.newInstance();
            } catch (Exception e) {
                Log2.info(
                        CacheProxyFactory.class,
                        "Create CacheProxy instance for type:"
                                + parserName);
            }
        }
        return result;
    }

    public static CacheProxy createListProxy(HttpTask http, CacheRequest req,
                                             String parserName) {
        CacheProxy proxy = createProxy(parserName);
        if (proxy == null) {
            return null;
        }

        // The type is set before setup, and setup must follow to attach the HttpTask and request.
        proxy.setType(CacheType.listCache);
        proxy.setup(http, req);

        return proxy;
    }

    public static CacheProxy createDetailProxy(HttpTask http, CacheRequest req,
                                               String parserName) {
        CacheProxy proxy = createProxy(parserName);
        if (proxy == null) {
            return null;
        }

        proxy.setType(CacheType.detailCache);
        proxy.setup(http, req);

        return proxy;
    }

    /**
     * Returns null instead of throwing when the class cannot be found.
     */
    public static Class<?> loadClass(String sClassName) {
        Class<?> clsObj = null;
        try {
            clsObj = Class.forName(sClassName);
        } catch (ClassNotFoundException e) {
            String sErrorMsg = e.getMessage();
            Log2.debug(CacheProxyFactory.class, "" + sErrorMsg);
        }
        return clsObj;
    }

    private static Map<String, Object> paramsCache = new HashMap<String, Object>();

    private static Class<?> jsProxyClass;
}
