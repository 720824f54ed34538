/*
 * Abstract base whose bind turns a push token into a result of type BIND and may throw any
 * Throwable.
 */
package com.nd.sdp.android.im.push.binder;

public abstract class TokenBinder<BIND, UNBIND> {

    public abstract BIND bind(String token) throws Throwable;
}
