package com.nd.android.event.core;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 记录处于 start 状态的 activity / fragment
 */
public final class LifecycleNotifier {

    /** 当前处于 start 状态的 owner, 弱引用不阻止回收 */
    private static final Set<Object> startedOwners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    public static void notifyStart(Object owner) {
        startedOwners.add(owner);
    }

    public static void notifyStop(Object owner) {
        startedOwners.remove(owner);
    }
}
