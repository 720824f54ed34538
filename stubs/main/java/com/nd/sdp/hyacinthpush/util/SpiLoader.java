package com.nd.sdp.hyacinthpush.util;

import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the manufacturer-push aggregator's (hyacinthpush, not served by any registry here) service loader:
 * the implementations named in META-INF/services, in a list the caller may add to and clear.
 */
public class SpiLoader {

    public static <T> List<T> load(Class<T> service) {
        List<T> found = new CopyOnWriteArrayList<>();
        for (T t : ServiceLoader.load(service, service.getClassLoader())) {
            found.add(t);
        }
        return found;
    }
}
