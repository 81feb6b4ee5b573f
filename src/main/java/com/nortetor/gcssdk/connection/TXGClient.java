/*
 * Owns one link connection chosen from the connection parameters and bridges it to a data-link
 * listener and a ListenerQueue command tracker. openConnection builds a USB, TCP, Bluetooth or BLE
 * connection on first use, registers the inner ConnectionListener and starts connecting. That
 * listener passes connection events, RSSI and errors on to the data-link listener, and also hands
 * each received packet to the tracker for acknowledgement matching. Outgoing messages are packed,
 * registered with the tracker, and then written to the connection. openConnection, closeConnection
 * and both sendMessage methods are synchronized on the client.
 */
package com.nortetor.gcssdk.connection;

import android.content.Context;
import android.os.Bundle;

import com.nortetor.gcssdk.connection.callback.Packetlistener;
import com.nortetor.gcssdk.connection.usb.UsbConnection;
import com.nortetor.gcssdk.manager.ListenerQueue;
import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class TXGClient implements DataLink.DataLinkProvider<TXGLinkMessage>{
    private static final int DEFAULT_COMP_ID = 190;

    private static final int DEFAULT_SYS_ID = 255;

    private static final int MAX_PACKET_SEQUENCE = 255;

    private static final String TLOG_PREFIX = "log";

    private final Context context;
    private final DataLink.DataLinkListener<TXGLinkPacket> listener;

    private AbsConnection txglinkConn;
    private final ConnectionParameter connParams;
    private ListenerQueue commandTracker;
    /**
     * One callback instance, registered on the connection by openConnection under this client's
     * toString() tag, passes each connection event on to the data-link listener.
     */
    private final ConnectionListener mConnectionListener = new ConnectionListener() {

        @Override
        public void onStartingConnection() {
            listener.notifyStartingConnection();
        }

        @Override
        public void onConnect(long time) {
            listener.notifyConnected();

            commandTracker.onStart();
        }

        @Override
        public void onReceivePacket(TXGLinkPacket packet) {
            listener.notifyReceivedData(packet);
            // The packet goes to the listener first and then to the tracker, which can match it
            // against commands submitted in sendTXGLinkMessage.
            commandTracker.onCommandAck(packet);
        }

        @Override
        public void onDisconnect(long time) {
            listener.notifyDisconnected();
            // Listeners learn of the disconnect before closeConnection strips listeners from the
            // connection and shuts down the tracker.
            closeConnection();
        }

        @Override
        public void onComError(String errorMsg) {
            if(errorMsg!=null) {
                listener.onStreamError(errorMsg);
            }
        }

        @Override
        public void onReadRssi(int rssi) {
            listener.onNotifyRssi(rssi);
        }
    };
    private int packetSeqNumber = 0;

    public TXGClient(Context appContext, DataLink.DataLinkListener<TXGLinkPacket> listener, ConnectionParameter connParams) {

        this.context = appContext;
        this.listener = listener;


        if (connParams == null)
            throw new NullPointerException("Invalid connection parameter argument.");

        this.connParams = connParams;

        commandTracker = new ListenerQueue(this);
    }

    // 0: disconnected, 1: connecting, 2: connected
    private int getConnectionStatus(){
        return txglinkConn == null ? AbsConnection.STATUS_DISCONNECTED : txglinkConn.getConnectionStatus();
    }

    public int getConnectionType(){
        return connParams.getConnectionType();
    }

    @Override
    public synchronized void openConnection(){
        // Repeated calls while connected or connecting do nothing, so a second listener
        // registration or connect attempt cannot happen.
        if(isConnected() || isConnecting())
            return;

        final String tag = toString();
        final int connectionType = connParams.getConnectionType();
        final Bundle paramsBundle = connParams.getParamsBundle();
        //Create the client connection if needed.
        if(txglinkConn == null) {
            // Type 1, and any value other than 0, 2, 3 or 4, reaches the default branch and
            // returns with no connection created and no listener added.
            switch (connectionType) {
                case 0: // USB
                    // Falls back to 115200 baud when the bundle has no baud rate entry.
                    final int baudRate = paramsBundle.getInt("extra_usb_baud_rate", 115200);
                    txglinkConn = new UsbConnection(context, baudRate);
                    break;

                case 2: // TCP
                    final String tcpServerIp = paramsBundle.getString("extra_tcp_server_ip");
                    final int tcpServerPort = paramsBundle.getInt("extra_tcp_server_port");
                    txglinkConn = new TcpConnection(tcpServerIp, tcpServerPort);
                    break;

                case 3: // Bluetooth
                    final String bluetoothAddress = paramsBundle.getString("extra_bluetooth_address");
                    txglinkConn = new BluetoothConnection(context, bluetoothAddress);
                    break;
                case 4: // BLE
                    final String bleAddress = paramsBundle.getString("extra_ble_address");
                    txglinkConn = new BleConnection(context, bleAddress);
                    break;

                default:
                    return;
            }
        }

        // Registration runs on every call, including when an existing connection object is reused,
        // because closeConnection removes all listeners from it.
        txglinkConn.addConnectionListener(tag, mConnectionListener);
        if (txglinkConn.getConnectionStatus() == AbsConnection.STATUS_DISCONNECTED) {
            txglinkConn.connect();
        }
    }

    @Override
    public synchronized void closeConnection() {
        // Returns early when already disconnected, including before any connection was built, so
        // txglinkConn is non-null past this point.
        if(isDisconnected())
            return;

        // Disconnect is issued only when the connection reports that no listeners remain after
        // they are all removed.
        txglinkConn.removeAllConnectionListeners();
        if (txglinkConn.getConnectionListenersCount() == 0) {
            txglinkConn.disconnect();
        }
        commandTracker.onDestory();
        listener.notifyDisconnected();
    }

    public synchronized void sendMessage(byte[] bytes) {
        txglinkConn.sendBytes(bytes);
    }

    @Override
    public synchronized void sendMessage(TXGLinkMessage msg, Packetlistener packetlistener) {
        sendTXGLinkMessage(msg, DEFAULT_SYS_ID, DEFAULT_COMP_ID, packetlistener);
    }

    protected void sendTXGLinkMessage(TXGLinkMessage msg, int sysid, int compid, Packetlistener packetlistener) {
        // A null message or a disconnected client reports failure through the callback instead of
        // sending.
        if(this.isDisconnected() || msg == null) {
            packetlistener.onFaild();
            return;
        }

        TXGLinkPacket packet = msg.pack();

        // The packet is registered for ack tracking before it goes out, so a fast reply finds
        // its listener.
        if(this.commandTracker != null && this.listener != null)
            commandTracker.onCommandSubmitted(packet, packetlistener);

        txglinkConn.sendTXGLinkPacket(packet);
        // The counter stays within 0 to 255: for example 255 becomes (255 + 1) % 256 = 0.
        this.packetSeqNumber = (this.packetSeqNumber + 1)%(MAX_PACKET_SEQUENCE + 1);

    }

    public synchronized boolean isDisconnected() {
        return getConnectionStatus() == AbsConnection.STATUS_DISCONNECTED;
    }

    @Override
    public synchronized boolean isConnected() {
        return getConnectionStatus() == AbsConnection.STATUS_CONNECTED;
    }

    private boolean isConnecting(){
        return getConnectionStatus() == AbsConnection.STATUS_CONNECTING;
    }

    public void readRssi() {
        // RSSI reads are skipped until a connection object exists; results come back through
        // onReadRssi.
        if(txglinkConn != null)
            txglinkConn.readRssi();
    }


}
