/*
 * Declares a single method that supplies a key as a string.
 */
package com.nd.smartcan.api2;

public interface KeyProvider {
    String getKey();
}
