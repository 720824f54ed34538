package com.torsavio.smartbaseutils.net.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torsavio.smartbaseutils.net.network.receiver.InternetConnectionChangeReceiver;
import com.torsavio.smartbaseutils.net.network.receiver.NetworkConnectionChangeReceiver;
import com.torsavio.smartbaseutils.net.network.receiver.WifiSignalStrengthChangeReceiver;
import com.torsavio.smartbaseutils.net.network.state.ListenerHolder;

/**
 * Holder of the network event callback interface; registers the receivers that deliver to it.
 */
public final class NetworkEvents {
    /**
     * Receiver interface for dispatched events.
     */
    public interface Callback {
        /**
         * Method that receives the dispatched event.
         * @param event the dispatched event
         */
        void onEvent(Object event);
    }

    /**
     * Registers the connectivity, Internet-reachability and Wi-Fi signal receivers on the
     * application context. They share one state holder, the callback and a main-thread handler.
     */
    public static void register(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        ListenerHolder holder = new ListenerHolder();
        Handler handler = new Handler(Looper.getMainLooper());
        register(app, new NetworkConnectionChangeReceiver().attach(app, holder, callback, handler),
                ConnectivityManager.CONNECTIVITY_ACTION);
        register(app, new InternetConnectionChangeReceiver().attach(app, holder, callback, handler),
                "networkevents.intent.action.INTERNET_CONNECTION_STATE_CHANGED");
        register(app, new WifiSignalStrengthChangeReceiver().attach(app, holder, callback, handler),
                WifiManager.RSSI_CHANGED_ACTION);
    }

    private static void register(Context app, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, new IntentFilter(action));
        }
    }
}
