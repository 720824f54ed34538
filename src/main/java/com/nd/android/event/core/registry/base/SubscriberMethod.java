/*
 * Bundles a reflected method, its parameter types and its parsed annotation, and makes the method
 * invocable even when not public.
 */
package com.nd.android.event.core.registry.base;

import java.lang.reflect.Method;

public class SubscriberMethod<AnnType extends AnnotationHolder<?>> {
    public final Method method;
    public final Class<?>[] parameterTypes;
    public final AnnType annotation;

    public SubscriberMethod(Method m, AnnType an) {
        method = m;
        parameterTypes = m.getParameterTypes();
        annotation = an;
        m.setAccessible(true);
    }
}
