/*
 * The three Wi-Fi states differ only in what is known about internet access; mobile and offline
 * each have a single state.
 */
package com.torsavio.smartbaseutils.net.network.state;

/**
 * The connection state the receivers work out from the broadcasts.
 */
public enum ConnectionState {
    WIFI_CONNECTED,
    WIFI_CONNECTED_HAS_INTERNET,
    WIFI_CONNECTED_HAS_NO_INTERNET,
    MOBILE_CONNECTED,
    OFFLINE
}
