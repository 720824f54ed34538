/*
 * Extracts an annotation's member names and values by reading private state of the invocation
 * handler behind the annotation proxy. The reflective handles are looked up once and cached in
 * static fields for all later calls. Every failure is thrown to the caller.
 */
package com.nd.android.event.core.registry.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class AnnotationReflector {
    private static Field elementsField;
    private static Field nameField;
    private static Method validateMethod;

    // 通过注解代理的内部字段读取各成员的名称和值
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> toMap(Annotation an) throws Exception {
        HashMap<String, Object> map = new HashMap<>();

        // Throws IllegalArgumentException when the annotation is not a proxy instance.
        InvocationHandler ih = Proxy.getInvocationHandler(an);
        if (elementsField == null) {
            elementsField = ih.getClass().getDeclaredField("elements");
            elementsField.setAccessible(true);
        }

        Object[] objects = (Object[]) elementsField.get(ih);
        for (Object o : objects) {
            // The name field and validateValue method are resolved from the first element's class
            // and reused for all elements and annotations.
            if (nameField == null) {
                Class valueClass = o.getClass();
                nameField = valueClass.getDeclaredField("name");
                nameField.setAccessible(true);

                validateMethod = valueClass.getDeclaredMethod("validateValue");
                validateMethod.setAccessible(true);
            }

            // Keys are member names, so for Subscribe the key "name" maps to its String[] value.
            String key = (String) nameField.get(o);
            Object v = validateMethod.invoke(o);
            map.put(key, v);
        }

        return map;
    }
}
