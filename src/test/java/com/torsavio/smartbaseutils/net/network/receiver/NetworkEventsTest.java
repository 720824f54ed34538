/*
 * Drives the network receivers the application registers at start, found through Robolectric's
 * record of registered receivers. It sends connectivity, internet-reachability and signal-strength
 * broadcasts and checks the shared ListenerHolder state after each one. The events that reached
 * the application's callback are then read back from the DEBUG entries logged under
 * "NetworkEvents", so the expected list also shows which broadcasts produced no event.
 */
package com.torsavio.smartbaseutils.net.network.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import com.torsavio.smartbaseutils.net.network.state.ConnectionState;
import com.torsavio.smartbaseutils.net.network.state.ListenerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receivers the Application registers: the broadcasts set the shared connection state, and the events reach the
 * Application's callback (which logs them under "NetworkEvents").
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkEventsTest {

    /**
     * An intent with this action but without the CONNECTED_TO_INTERNET extra counts as no
     * internet, as the third broadcast shows.
     */
    private static final String INTERNET = "networkevents.intent.action.INTERNET_CONNECTION_STATE_CHANGED";

    @Test
    public void broadcastsSetTheStateAndReachTheCallback() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ListenerHolder holder = holder(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity and internet receivers share one holder, so the state read from it
        // reflects both kinds of broadcast.
        assertSame(holder, holder(app, new Intent(INTERNET)));
        // Drops entries logged during start-up, so only this test's events are counted below.
        ShadowLog.clear();

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        send(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ConnectionState.WIFI_CONNECTED, holder.getState());
        send(app, new Intent(INTERNET).putExtra("networkevents.intent.extra.CONNECTED_TO_INTERNET", true));
        assertEquals(ConnectionState.WIFI_CONNECTED_HAS_INTERNET, holder.getState());
        send(app, new Intent(INTERNET));
        assertEquals(ConnectionState.WIFI_CONNECTED_HAS_NO_INTERNET, holder.getState());
        // A signal-strength change delivers one event, which the callback logs as "ContextHolder".
        send(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        send(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ConnectionState.MOBILE_CONNECTED, holder.getState());
        // not on Wi-Fi: a reachability report changes nothing; the same state again is no event
        send(app, new Intent(INTERNET).putExtra("networkevents.intent.extra.CONNECTED_TO_INTERNET", true));
        // The same MOBILE_CONNECTED state again: neither this broadcast nor the reachability
        // report above logs an event.
        send(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ConnectionState.MOBILE_CONNECTED, holder.getState());

        // No active network at all gives OFFLINE.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ConnectionState.OFFLINE, holder.getState());

        List<String> delivered = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkEvents")) {
            if (item.type == Log.DEBUG) {
                delivered.add(item.msg);
            }
        }
        // Six events for eight broadcasts, because the two broadcasts that left MOBILE_CONNECTED
        // unchanged produced none.
        assertEquals(List.of("ConnectivityChangedEvent", "ConnectivityChangedEvent", "ConnectivityChangedEvent",
                "ContextHolder", "ConnectivityChangedEvent", "ConnectivityChangedEvent"), delivered);
    }

    /**
     * Returns the listenerHolder of the first BaseBroadcastReceiver registered for this intent; if
     * there is none, the application never registered one and the test fails.
     */
    private static ListenerHolder holder(Application app, Intent intent) {
        List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        for (android.content.BroadcastReceiver receiver : receivers) {
            if (receiver instanceof BaseBroadcastReceiver) {
                return ((BaseBroadcastReceiver) receiver).listenerHolder;
            }
        }
        throw new AssertionError("no network-events receiver for " + intent.getAction());
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type, with subtype 0.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static void send(Application app, Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered through the main looper; idling runs the receivers, and
        // anything they post, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
