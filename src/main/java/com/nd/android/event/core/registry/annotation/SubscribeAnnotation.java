/*
 * Captures a Subscribe annotation's event names, read from the superclass's reflective value map
 * when mapping is enabled and from the annotation's own accessor otherwise.
 */
package com.nd.android.event.core.registry.annotation;

import com.nd.android.event.core.annotation.Subscribe;
import com.nd.android.event.core.registry.base.AnnotationHolder;

final public class SubscribeAnnotation extends AnnotationHolder<Subscribe> {
    public final String[] names;

    public SubscribeAnnotation(Subscribe an) {
        super(an);

        String[] ns;
        // A mapping failure in the superclass constructor clears the shared flag first, so this
        // falls back to name().
        if (isEnabled()) {
            ns = (String[]) getValue("name");
            release();
        } else {
            ns = an.name();
        }

        // The default {""} becomes an empty array; {"a"} or {"", "b"} are kept as given.
        boolean empty = ns.length == 1 && isEmpty(ns[0]);
        names = empty ? new String[0] : ns;
    }

    /**
     * 判断CharSequence是否为空
     *
     * @param cs CharSequence
     * @return <div>true: cs == null || cs.length() == 0</div>
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
