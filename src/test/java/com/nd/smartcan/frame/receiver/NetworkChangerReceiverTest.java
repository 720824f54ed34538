/*
 * Checks that a connectivity broadcast reaches the NetworkNotifier listeners through the
 * registered receiver. With no active network a listener hears false; after a connected Wi-Fi
 * network it hears true, and the notifier keeps the network type.
 */
package com.nd.smartcan.frame.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nd.smartcan.frame.init.NetworkNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangerReceiverTest {

    @Test
    public void connectivityBroadcastReachesTheNotifierListeners() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Boolean> states = new ArrayList<>();
        NetworkNotifier.getInstance().addListener(new NetworkNotifier.NetworkStateListener() {
            @Override
            public void onStateChanged(boolean isConnected) {
                states.add(isConnected);
            }
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the network is changed again, so
        // each broadcast is handled with its own state.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two notifications, in order, so each broadcast produced one call.
        assertEquals(List.of(false, true), states);
        // getState gives the connection type, here TYPE_WIFI, rather than a connected flag.
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkNotifier.getInstance().getState());
    }
}
