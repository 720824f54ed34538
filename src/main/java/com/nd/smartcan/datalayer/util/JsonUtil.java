/*
 * Binds a map onto a typed object through one shared Jackson mapper, which the static block
 * configures once.
 */
package com.nd.smartcan.datalayer.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonUtil {
	
	private static ObjectMapper mapper = new ObjectMapper();

    static{  
        //在反序列化时忽略在 json 中存在但 Java 对象不存在的属性
    	mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
	
    /**
     * Keys with no matching property are ignored instead of failing the conversion.
     */
    public static <T> T convert(Map<?,?> src,Class<T> clazz){
    	return mapper.convertValue(src, clazz);
    } 
}
