/*
 * Empty marker interface that declares no methods of its own.
 */
package com.nd.sdp.router;

public interface RouteMarker {
}
