/*
 * Adapts GATT callbacks to the blocking calls of AbsConnection. openConnection starts connectGatt
 * and waits on the ready latch, which either service discovery or a drop releases; the open flag
 * tells which one happened. Notifications queue in received, and readDataBlock hands them to the
 * read loop one at a time until the END_OF_STREAM sentinel yields -1. sendBuffer pairs each piece
 * it writes with a writeDone permit from onCharacteristicWrite.
 */
package com.nortetor.gcssdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * TXGLink over Bluetooth LE (GATT): notifications of the first notifying characteristic feed the
 * parser; frames are written to the first writable characteristic in pieces of the ATT payload.
 */
public class BleConnection extends AbsConnection {

    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor tells the peripheral to send
     * notifications; setCharacteristicNotification alone only enables delivery on the phone.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OPEN_TIMEOUT_SECONDS = 15;
    private static final int WRITE_TIMEOUT_SECONDS = 2;
    /**
     * 20 bytes is the ATT payload under the default 23-byte MTU, so a 45-byte frame goes out as
     * 20, 20 and 5.
     */
    private static final int DEFAULT_PAYLOAD = 20;
    /**
     * Compared by identity in readDataBlock; empty notifications are never queued, so real data
     * cannot collide with it.
     */
    private static final byte[] END_OF_STREAM = new byte[0];

    private final Context context;
    private final String address;

    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final Semaphore writeDone = new Semaphore(0);
    private CountDownLatch ready;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * volatile because the GATT callback thread writes it and the opening thread reads it.
     */
    private volatile boolean open;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop wakes a pending open, which then fails because open is false, and ends a
                // running read loop through the sentinel.
                open = false;
                ready.countDown();
                received.offer(END_OF_STREAM);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Picks the first notifying and the first writable characteristic in service order;
            // one characteristic can fill both roles.
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                    if (writeCharacteristic == null && (properties
                            & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                }
            }
            // Without both, open stays false and the countDown below still releases the opener,
            // which then throws.
            if (notify != null && writeCharacteristic != null) {
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                open = true;
            }
            ready.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            if (value != null && value.length > 0) {
                // A copy is queued so later changes to the characteristic value cannot alter bytes
                // still waiting for the reader.
                received.offer(value.clone());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Adds one permit per finished write regardless of status, so sendBuffer also moves on
            // after a failed write.
            writeDone.release();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyReadRssi(rssi);
            }
        }
    };

    public BleConnection(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    @Override
    protected void openConnection() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("Bluetooth is not available");
        }
        // Clears leftovers such as a sentinel from an earlier close, which would otherwise end the
        // new read loop at once.
        received.clear();
        ready = new CountDownLatch(1);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, gattCallback);
        try {
            ready.await(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        if (!open) {
            throw new IOException("No TXGLink characteristics on " + address);
        }
    }

    @Override
    protected int readDataBlock(byte[] buffer) throws IOException {
        byte[] data;
        try {
            // Blocks until a notification or the sentinel arrives; an interrupt also counts as end
            // of stream.
            data = received.take();
        } catch (InterruptedException e) {
            return -1;
        }
        if (data == END_OF_STREAM) {
            return -1;
        }
        int count = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, count);
        return count;
    }

    @Override
    protected void sendBuffer(byte[] buffer) throws IOException {
        for (int from = 0; from < buffer.length; from += DEFAULT_PAYLOAD) {
            byte[] piece = Arrays.copyOfRange(buffer, from, Math.min(buffer.length, from + DEFAULT_PAYLOAD));
            writeCharacteristic.setValue(piece);
            // A false result means the stack refused the request; the IOException makes the writer
            // thread report onComError and disconnect.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                throw new IOException("BLE write refused");
            }
            try {
                writeDone.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
    }

    @Override
    protected void closeConnection() throws IOException {
        // The sentinel lets a read thread blocked in take() return -1 even if no disconnect
        // callback follows.
        open = false;
        received.offer(END_OF_STREAM);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void readRssi() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }
}
