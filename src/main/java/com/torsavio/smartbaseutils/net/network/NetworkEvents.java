package com.torsavio.smartbaseutils.net.network;

/**
 * Holder of the network event callback interface.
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
}
