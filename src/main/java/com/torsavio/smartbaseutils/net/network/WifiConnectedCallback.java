/*
 * A single-method listener that receives only the event, with no state passed.
 */
package com.torsavio.smartbaseutils.net.network;

/**
 * Informs a receiver that waits for Wi-Fi that the connection has been established.
 */
public interface WifiConnectedCallback {
    void onWifiConnected();
}
