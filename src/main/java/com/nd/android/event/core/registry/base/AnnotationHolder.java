/*
 * Base for wrappers that copy an annotation's member values into a name-to-value map at
 * construction, so subclasses read them with getValue and then drop the map with release.
 */
package com.nd.android.event.core.registry.base;

import android.util.Log;

import com.nd.android.event.core.registry.reflect.AnnotationReflector;

import java.lang.annotation.Annotation;
import java.util.HashMap;

public abstract class AnnotationHolder<T extends Annotation> {
    /**
     * Static and shared by all holders: one mapping failure turns mapping off for every later
     * instance.
     */
    private static boolean enabled = true; // 是否开启映射
    private HashMap<String, Object> values; // 注解原始值表

    /**
     * @param annotation 待代理的注解
     */
    public AnnotationHolder(T annotation) {
        if (enabled) {
            try {
                // 代理映射
                values = AnnotationReflector.toMap(annotation);
            } catch (Exception e) {
                // 映射失败，禁用
                Log.wtf("Ann", e);
                enabled = false;
            }
        }
    }

    protected final boolean isEnabled() {
        return enabled;
    }

    protected final Object getValue(String name) {
        // Callers must check isEnabled and read before release, since values is null otherwise.
        return values.get(name);
    }

    /**
     * 释放中间映射表
     * 通常都在获得注解中信息之后调用
     */
    protected final void release() {
        values = null;
    }
}
