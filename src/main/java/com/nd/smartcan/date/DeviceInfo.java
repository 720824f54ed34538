/*
 * Static helpers that read device facts on demand, each call querying the system again with
 * nothing cached. Identity and network values come from Settings, NetworkInterface and
 * ConnectivityManager. The address lookups walk interfaces in enumeration order and turn any
 * failure into an empty string, so callers test for "" instead of catching exceptions.
 */
package com.nd.smartcan.date;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.nd.smartcan.storage.PreferenceStore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about this device: ids, addresses, network state and preferences.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The ANDROID_ID, or "" when the device has none.
     */
    public static String getDeviceId(Context context) {
        // Settings.Secure.getString returns null when the value is absent, which is mapped to "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The first IPv4 address that is not loopback, or "".
     */
    public static String getIp() {
        try {
            // getNetworkInterfaces can return null when none exist; Collections.list then throws,
            // and the catch turns that into "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Interfaces are tried in the order the system lists them, so with several
                    // IPv4 interfaces the result follows that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return "";
    }

    /**
     * The hardware address of the first interface that has one, as "aa:bb:..", or "".
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // getHardwareAddress gives null when the interface has no address or it cannot be
                // read; such interfaces are skipped.
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) {
                            sb.append(':');
                        }
                        // %02x prints each byte as two lowercase hex digits, unsigned: 10 gives
                        // "0a" and -1 gives "ff".
                        sb.append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static PreferenceStore getPreferences(Context context) {
        // Each call builds a new PreferenceStore from the context.
        return new PreferenceStore(context);
    }
}
