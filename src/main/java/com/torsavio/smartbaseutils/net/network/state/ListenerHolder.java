package com.torsavio.smartbaseutils.net.network.state;

/**
 * Holds the current connection state.
 */
public final class ListenerHolder {
  /** The current connection state. */
  private ConnectionState state;

  /**
   * Null until the first setState call; receivers compare this value by identity.
   */
  public ConnectionState getState() {
    return state;
  }

  public void setState(ConnectionState state) {
    this.state = state;
  }
}
