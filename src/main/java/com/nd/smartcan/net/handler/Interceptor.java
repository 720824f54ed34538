/*
 * A true shouldIntercept makes SecurityDelegate.runHandlers throw an INTERCEPTED ApiException.
 */
package com.nd.smartcan.net.handler;

public interface Interceptor {
	public boolean shouldIntercept();
}
