package com.nortetor.gcssdk.connection;

import com.nortetor.gcssdk.connection.callback.Packetlistener;

/**
 * Contracts between a link client and its owner: the provider side opens, closes and sends; the
 * listener side hears connection changes, received packets, stream errors and RSSI readings.
 */
public class DataLink {

    public interface DataLinkProvider<T> {

        void openConnection();

        void closeConnection();

        /**
         * packetlistener receives the outcome of this one message: success, failure or timeout.
         */
        void sendMessage(T message, Packetlistener packetlistener);

        boolean isConnected();
    }

    /**
     * T is the packet type delivered through notifyReceivedData.
     */
    public interface DataLinkListener<T> {

        void notifyStartingConnection();

        void notifyConnected();

        void notifyDisconnected();

        void notifyReceivedData(T packet);

        void onStreamError(String errorMsg);

        void onNotifyRssi(int rssi);
    }
}
