/*
 * Runtime-visible method marker listing event names; its default single empty string is later read
 * as no names at all.
 */
package com.nd.android.event.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /**
     * 事件的name数组，订阅时指定
     */
    String[] name() default {""};
}
