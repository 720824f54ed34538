package com.torsavio.smartbaseutils.net.network.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.smartbaseutils.net.network.WifiConnectedCallback;
import com.torsavio.smartbaseutils.net.network.state.ConnectionState;

/**
 * Broadcast receiver used to check changes in connectivity network.
 */
public final class NetworkConnectionChangeReceiver extends BaseBroadcastReceiver {
  /** Flag used to store is broadcast receiver waiting for Wi-Fi connection */
  private boolean isWaitingForWifi;
  /** Callback used to inform receiver that Wi-Fi connection has been established */
  private WifiConnectedCallback wifiConnectedCallback;

  @Override public void onReceive(final Context context, final Intent intent) {
    // The intent's contents are ignored, and the state is read again from ConnectivityManager on
    // every broadcast.
    ConnectionState newState = resolveNetworkState(context);
    handleNetworkState(newState);
  }

  /**
   * Handles network state from input parameter.
   * It checks if state is not a current state.
   * If broadcast receiver waits for Wi-Fi and new state is equal to Wi-Fi, then wifiConnectedCallback's method is invoked.
   * Otherwise current state is updated and listener is informed about it.
   * @param newState new state representing changes to Wi-Fi, mobile network or no internet
   */
  public void handleNetworkState(final ConnectionState newState) {
    if (isCurrentState(newState)) {
      return;
    }

    boolean isWifiConnectedEvent = (newState == ConnectionState.WIFI_CONNECTED);

    // While waiting for Wi-Fi, a Wi-Fi connection goes only to wifiConnectedCallback and the stored state is
    // left unchanged. A later WIFI_CONNECTED broadcast therefore still counts as a change.
    if (isWaitingForWifi && isWifiConnectedEvent) {
      wifiConnectedCallback.onWifiConnected();
    } else {
      updateState(newState);
    }
  }

  /**
   * Resolves network state.
   * @param context application context
   * @return new state represented by enum {@link ConnectionState}
   */
  private ConnectionState resolveNetworkState(final Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    // Network types other than Wi-Fi and mobile are reported as OFFLINE, the same as having no
    // active network.
    if (networkInfo != null) {
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        return ConnectionState.WIFI_CONNECTED;
      } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        return ConnectionState.MOBILE_CONNECTED;
      }
    }

    return ConnectionState.OFFLINE;
  }
}
