/*
 * Declares no methods; SecurityDelegate.setCallback keeps an instance in a volatile field.
 */
package com.nd.smartcan.net.handler;

public interface Callback {
}
