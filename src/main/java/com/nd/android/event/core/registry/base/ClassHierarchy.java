/*
 * Builds a class's superclass chain, ordered from the topmost collected ancestor down to the class
 * itself.
 */
package com.nd.android.event.core.registry.base;

import java.util.ArrayList;

final public class ClassHierarchy {
    // 从子类向父类收集，越过 com.nd.up91.core 下的类后的第一个外部类即停止
    public static ArrayList<Class<?>> getHierarchy(Class<?> clazz) {
        Class<?> cl = clazz;
        ArrayList<Class<?>> classSet = new ArrayList<>();
        boolean wasCore = false;
        do {
            // Inserting at index 0 gives root-first order; e.g. A extends core class B extends C
            // yields [C, B, A], stopping at C.
            classSet.add(0, cl);
            final String clName = cl.getName();
            final boolean isCore = clName.startsWith("com.nd.up91.core");
            if (wasCore && !isCore)
                break;
            wasCore = isCore;
        } while ((cl = cl.getSuperclass()) != null);

        return classSet;
    }
}
