package com.torsavio.smartbaseutils.net.network.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.smartbaseutils.net.network.state.ConnectionState;

/**
 * Broadcast receiver used to check changes in Internet connection.
 */
public final class InternetConnectionChangeReceiver extends BaseBroadcastReceiver {

  @Override public void onReceive(final Context context, final Intent intent) {
    boolean isInternetChangedAction =
          intent.getAction().equals("networkevents.intent.action.INTERNET_CONNECTION_STATE_CHANGED");
    if (!isInternetChangedAction) {
      return;
    }

    // A missing extra counts as having no Internet access.
    boolean hasInternetAccess = intent.getBooleanExtra(
        "networkevents.intent.extra.CONNECTED_TO_INTERNET", false);

    handleConnectionChange(hasInternetAccess,context);
  }

  /**
   * Method that sets new state of Internet connection.
   * @param hasInternetAccess does device have connection to the Internet?
   * @param context application context, may be null
   */
  public void handleConnectionChange(final boolean hasInternetAccess,final Context context) {
    // Both outcomes are Wi-Fi states, because this receiver only reports Internet reachability
    // over Wi-Fi.
    ConnectionState newState = hasInternetAccess
        ? ConnectionState.WIFI_CONNECTED_HAS_INTERNET
        : ConnectionState.WIFI_CONNECTED_HAS_NO_INTERNET;

    // Checked before the Wi-Fi check, so a repeated report needs no ConnectivityManager query.
    if (isCurrentState(newState)) {
      return;
    }

    // ignore if the device is not connected to Wi-Fi right now
    if (context != null && !isWifiConnected(context)) {
      return;
    }

    updateState(newState);
  }

  /**
   * Does device have connection to Wi-Fi?
   * @param context application context
   * @return does device have connection to Wi-Fi?
   */
  private boolean isWifiConnected(final Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // No active network is treated as not being on Wi-Fi.
    if (activeNetwork != null) {
      return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
    return false;
  }
}
