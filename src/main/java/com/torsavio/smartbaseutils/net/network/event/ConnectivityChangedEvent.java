package com.torsavio.smartbaseutils.net.network.event;

import android.content.Context;
import android.util.Log;

import com.torsavio.smartbaseutils.net.network.state.ConnectionState;

/**
 * Event related to network or Internet connection state changes.
 */
public final class ConnectivityChangedEvent {
  /** The current state of the connection. */
  private final ConnectionState state;
  /** Application context. */
  private final Context context;

  /**
   * Constructor.
   * @param state the state of the connection
   * @param context application context
   */
  public ConnectivityChangedEvent(final ConnectionState state, final Context context) {
    this.state = state;
    this.context = context;
    // state must be non-null, since toString is called here before the event can be dispatched.
    Log.v("NetworkEvents",
        String.format("ConnectivityChanged: %s", state.toString()));
  }
}
