package com.torsavio.smartbaseutils.net.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsavio.smartbaseutils.net.network.NetworkEvents;
import com.torsavio.smartbaseutils.net.network.event.ConnectivityChangedEvent;
import com.torsavio.smartbaseutils.net.network.state.ConnectionState;
import com.torsavio.smartbaseutils.net.network.state.ListenerHolder;

/**
 * The base class from which all broadcast receivers extends.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
  /** The context where broadcast receiver is registered. */
  protected Context context;
  /** Holder of the current connection state. */
  protected ListenerHolder listenerHolder;
  /** Callback registered to receive the events. */
  private NetworkEvents.Callback callback;
  /** Handler used to switch from background threads to main thread */
  private Handler handler;

  /**
   * Hands the receiver the context it is registered on, the state holder it shares with the other
   * receivers, the callback and a handler on the main thread.
   */
  public BaseBroadcastReceiver attach(Context context, ListenerHolder listenerHolder,
      NetworkEvents.Callback callback, Handler handler) {
    this.context = context;
    this.listenerHolder = listenerHolder;
    this.callback = callback;
    this.handler = handler;
    return this;
  }

  /**
   * Checks if current state is equal to the input state.
   * @param state the state that will be checked if it is a current state
   * @return if current state is equal to the input one
   */
  protected boolean isCurrentState(ConnectionState state) {
    // Compares by identity. Before any state is set the holder holds null, so every non-null state
    // counts as a change.
    return listenerHolder.getState() == state;
  }

  /**
   * Updates the current state.
   * @param state the new state of the connection
   */
  protected void updateState(ConnectionState state) {
    // The state is stored before dispatch, so an identical broadcast that arrives while this event
    // is still queued is already seen as current and dropped.
    listenerHolder.setState(state);
    dispatchEvent(new ConnectivityChangedEvent(state, context));
  }

  /**
   * Method used to dispatch events to {@link NetworkEvents.Callback}.
   * @param event the event that will be send to the receiver
   */
  protected void dispatchEvent(final Object event) {
    // Callbacks always run on the main thread. On the main thread they run right away; on any
    // other thread they are posted through the handler and run later.
    boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
    if (isMainThread) {
      callback.onEvent(event);
    } else {
      handler.post(new Runnable() {
        @Override public void run() {
          callback.onEvent(event);
        }
      });
    }
  }
}
