/*
 * Opens a plain TCP socket to serverIp:serverPort with a 15-second connect timeout and lets
 * AbsConnection read and write its streams.
 */
package com.nortetor.gcssdk.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TXGLink over a TCP socket.
 */
public class TcpConnection extends AbsConnection {

    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private final String serverIp;
    private final int serverPort;

    private Socket socket;

    public TcpConnection(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    @Override
    protected void openConnection() throws IOException {
        socket = new Socket();
        // Disables Nagle's algorithm so short frames are sent at once instead of being coalesced.
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(serverIp, serverPort), CONNECT_TIMEOUT);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    protected void closeConnection() throws IOException {
        if (socket != null) {
            // Closing the socket makes a read blocked on its stream throw, which ends the read
            // loop.
            socket.close();
        }
    }
}
