/*
 * Finds the Subscribe annotation declared on a method and wraps it so its event names can be read.
 */
package com.nd.android.event.core.registry;

import com.nd.android.event.core.annotation.Subscribe;
import com.nd.android.event.core.registry.annotation.SubscribeAnnotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

final public class SubscribeFinder {
    static SubscribeAnnotation find(Method method) {
        Annotation[] ans = method.getDeclaredAnnotations();
        for (Annotation an : ans) {
            Class<? extends Annotation> anType = an.annotationType();
            // Identity comparison is enough because each annotation type is a single Class object.
            if (Subscribe.class == anType)
                return new SubscribeAnnotation((Subscribe) an);
        }
        // Null signals that the method carries no Subscribe annotation.
        return null;
    }
}
