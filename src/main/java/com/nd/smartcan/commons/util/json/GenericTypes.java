/*
 * Recovers a concrete class from the generic arguments a subclass passes up to its superclass, by
 * reading the superclass chain through reflection.
 */
package com.nd.smartcan.commons.util.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型参数工具
 */
public final class GenericTypes {

    /**
     * 沿父类向上找到第一个带泛型参数的父类, 返回其第 index 个类型参数
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> typeArgument(Class<?> clazz, int index) {
        // Stops at Object or null, so an interface or a class with no parameterized superclass
        // yields null; only the nearest parameterized superclass is examined.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[index];
                if (arg instanceof ParameterizedType) {
                    // A nested generic argument gives its raw class: for Foo extends
                    // Base<List<String>>, index 0 gives List.class.
                    arg = ((ParameterizedType) arg).getRawType();
                }
                return (Class<T>) arg;
            }
        }
        return null;
    }
}
