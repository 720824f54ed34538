package com.torsavio.smartbaseutils.net.network.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torsavio.smartbaseutils.net.network.event.ContextHolder;

/**
 * Broadcast receiver used to check changes in Wi-Fi signal strength.
 */
public final class WifiSignalStrengthChangeReceiver extends BaseBroadcastReceiver {
  @Override public void onReceive(final Context context, final Intent intent) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // startScan only requests a scan. The event dispatched next carries a context and no strength
    // value.
    wifiManager.startScan();
    dispatchSignalStrength();
  }

  /**
   * Dispatches new event about signal strength.
   */
  public void dispatchSignalStrength() {
    dispatchEvent(new ContextHolder(context));
  }
}
