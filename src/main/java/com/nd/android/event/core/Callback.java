/*
 * Delivers a named event and its typed payload to an implementer.
 */
package com.nd.android.event.core;

public interface Callback<T> {
    void dispatch(String name, T data);
}
