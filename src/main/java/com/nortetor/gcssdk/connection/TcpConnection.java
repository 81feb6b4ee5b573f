package com.nortetor.gcssdk.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    private InputStream inputStream;
    private OutputStream outputStream;

    public TcpConnection(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    @Override
    protected void openConnection() throws IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(serverIp, serverPort), CONNECT_TIMEOUT);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    protected int readDataBlock(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    @Override
    protected void sendBuffer(byte[] buffer) throws IOException {
        outputStream.write(buffer);
        outputStream.flush();
    }

    @Override
    protected void closeConnection() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
