/*
 * Connects an RFCOMM socket to the device at address using the serial-port-profile UUID, and hands
 * the socket's streams to AbsConnection, whose default readDataBlock and sendBuffer use them;
 * closing the socket unblocks a pending read.
 */
package com.nortetor.gcssdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * TXGLink over classic Bluetooth: an RFCOMM socket of the serial-port profile.
 */
public class BluetoothConnection extends AbsConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;

    private BluetoothSocket socket;

    public BluetoothConnection(Context context, String address) {
        this.address = address;
    }

    @Override
    protected void openConnection() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("Bluetooth is not available");
        }
        // An ongoing discovery scan slows down connection attempts, so it is cancelled first.
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until connected; on failure it throws, and AbsConnection then reports only the
        // disconnect.
        socket.connect();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    protected void closeConnection() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
