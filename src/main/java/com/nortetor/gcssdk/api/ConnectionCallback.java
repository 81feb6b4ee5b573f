package com.nortetor.gcssdk.api;

/**
 * Reports connect and disconnect events for the target aircraft.
 */
public interface ConnectionCallback {
    /**
     * success to connect to the the target aircraft
     */
    void onConnect();
    /**
     * failed to connect to the target aircraft
     */
    void onDisconnect();
}
