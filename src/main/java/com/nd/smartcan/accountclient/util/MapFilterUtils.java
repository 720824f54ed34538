/*
 * Builds new HashMaps from a source map by key predicate, by key prefix, or by rewriting key
 * prefixes. The source map is never modified, and null or empty input yields an empty map.
 */
package com.nd.smartcan.accountclient.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Map过滤工具类
 */
public final class MapFilterUtils {

    /**
     * 过滤出符合条件的Map
     *
     * @param map     原始的map
     * @param filter  过滤条件
     * @return 过滤后的map
     */
    public static Map<String ,Object> filterByPredicate(Map<String,Object> map,Predicate<? super String> filter) {
        Map<String ,Object> outMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                Object value = map.get(key);
                // Null values are dropped even when their key passes the filter.
                if (value != null && filter.test(key)) {
                    outMap.put(key,value);
                }
            }
        }
        return outMap;
    }

    /**
     * 替换key的前缀
     *
     * @param map          原始的map
     * @param oldPrefix    原始的前缀
     * @param newPrefix    替换后的前缀
     *
     * @return  按照要求替换前缀以后的Map
     */
    public static Map<String, Object> replaceKeyPrefix(Map<String, Object> map, String oldPrefix, String newPrefix) {
        Map<String, Object> outMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                Object value = map.get(key);
                // replaceFirst treats oldPrefix as a regular expression, matched anywhere rather
                // than only at the start. Example: key "x.a.b" with oldPrefix "a." and an empty
                // newPrefix becomes "x.b". Two keys that map to the same new key keep only the one
                // written last, in HashMap iteration order.
                String newKey = key.replaceFirst(oldPrefix,newPrefix);
                // Unlike filterByPredicate, null values are kept here.
                outMap.put(newKey, value);
            }
        }
        return outMap;
    }

    /**
     * 读取指定前缀的数据
     * @param map             原始的map
     * @param prefix          前缀
     * @return 过滤后的map
     */
    public static Map<String ,Object> filterByPrefix (
            Map<String ,Object> map,
            final String prefix ) {
        Map<String,Object> outMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            // The match is a plain startsWith, unlike the regex in replaceKeyPrefix, and null
            // values are dropped through filterByPredicate.
            Map<String,Object> filters = filterByPredicate(map, new Predicate<String>() {
                @Override
                public boolean test(String key) {
                    return (key.startsWith(prefix)) ;
                }
            });
            outMap.putAll(filters);
        }
        return outMap;
    }
}
