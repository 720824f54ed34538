/*
 * Builds and caches, per class, the array of methods marked with Subscribe. getSubscribers walks
 * the class list from ClassHierarchy, asks SubscribeFinder for each declared method's annotation
 * and wraps each match in a SubscriberMethod. The result is kept in a static concurrent map, so
 * later calls for the same class skip reflection.
 */
package com.nd.android.event.core.registry;

import com.nd.android.event.core.registry.base.ClassHierarchy;
import com.nd.android.event.core.registry.base.SubscriberMethod;
import com.nd.android.event.core.registry.annotation.SubscribeAnnotation;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

final public class SubscriberRegistry {
    /**
     * Keyed by the exact class passed in; entries are never removed.
     */
    private static final ConcurrentHashMap<Class<?>, SubscriberMethod<SubscribeAnnotation>[]> cache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static SubscriberMethod<SubscribeAnnotation>[] getSubscribers(Class<?> clazz) {
        SubscriberMethod<SubscribeAnnotation>[] methods = cache.get(clazz);
        // Two threads that miss at once may both build an array, and the later put replaces the
        // earlier one.
        if (methods == null) {
            ArrayList<SubscriberMethod<SubscribeAnnotation>> subscribers =
                    new ArrayList<>();
            // Superclasses come first in this collection, so inherited subscribers precede the
            // subclass's own ones.
            Collection<Class<?>> classSet = ClassHierarchy.getHierarchy(clazz);
            for (Class<?> c : classSet) {
                // Declared methods include private ones but not inherited ones, so each class in
                // the hierarchy is scanned separately.
                Method[] mt = c.getDeclaredMethods();
                for (Method m : mt) {
                    SubscribeAnnotation an = SubscribeFinder.find(m);
                    if (an != null) {
                        SubscriberMethod<SubscribeAnnotation> subscriberMethod =
                                new SubscriberMethod<>(m, an);
                        subscribers.add(subscriberMethod);
                    }
                }
            }


            // A typed array of exact size is filled in place by toArray; a class without
            // subscribers caches a zero-length array.
            final SubscriberMethod<SubscribeAnnotation>[] ds =
                    (SubscriberMethod<SubscribeAnnotation>[]) Array.newInstance(SubscriberMethod.class, subscribers.size());

            methods = subscribers.toArray(ds);

            cache.put(clazz, methods);
        }

        return methods;
    }
}
