package com.torsavio.smartbaseutils.net.network.state;

/**
 * Holds the current connection state.
 */
public final class ListenerHolder {
  /** The current connection state. */
  private ConnectionState listener;

  /**
   * Null until the first setListener call; receivers compare this value by identity.
   */
  public ConnectionState getListener() {
    return listener;
  }

  public void setListener(ConnectionState listener) {
    this.listener = listener;
  }
}
