/*
 * AbsConnection calls these from the connecting caller's thread, its read thread or its writer
 * thread, not from one fixed thread.
 */
package com.nortetor.gcssdk.connection;

import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Events of one AbsConnection.
 */
public interface ConnectionListener {

    void onStartingConnection();

    void onConnect(long time);

    void onReceivePacket(TXGLinkPacket packet);

    void onDisconnect(long time);

    void onComError(String errorMsg);

    void onReadRssi(int rssi);
}
