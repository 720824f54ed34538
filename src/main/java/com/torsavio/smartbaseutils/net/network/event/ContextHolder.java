package com.torsavio.smartbaseutils.net.network.event;

import android.content.Context;

/**
 * Event that carries a Context.
 */
public final class ContextHolder {
  /** Application context */
  private Context context;

  /**
   * Creates the event.
   * @param context the application Context
   */
  public ContextHolder(final Context context) {
    // The context is stored exactly as given, and null is accepted.
    this.context = context;
  }
}
