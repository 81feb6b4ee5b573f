/*
 * Simulates a Bluetooth LE device for the app by hooking the GATT connection of one Robolectric
 * device. serve registers an interceptor. On each new connection, connect builds the discoverable
 * service and swaps the app's callback for a wrapper that forwards to it. It then reports the
 * connection and attaches fc to two ends. One end is a pipe that carries the app's characteristic
 * writes. The other is a stream that turns fc's bytes into notifications. The wrapper and that
 * stream share the pipe and a one-element enabled flag, and the wrapper must be installed before
 * notifyConnection so the app's first callbacks pass through it.
 */
package com.nortetor.testsupport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.nortetor.standin.FlightControllerStandIn;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.Arrays;
import java.util.UUID;

/**
 * A Bluetooth LE peripheral for the host, through the GATT shadows of one device: its service
 * holds a write characteristic and, when it notifies, a notifying one with its client-config
 * descriptor. The stand-in flight controller is the far end: what the app writes goes to it, a
 * write longer than the ATT payload of the default MTU is refused, and what it sends comes back as
 * notifications of at most that payload once the app has written the descriptor to enable them.
 */
public final class GattPeripheral {

    /**
     * Twenty bytes is the default ATT MTU of 23 less its 3-byte header; it bounds both accepted
     * writes and each notification piece.
     */
    private static final int ATT_PAYLOAD = 20;
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Only a write of the enable value to a descriptor with this UUID turns notifications on; see
     * onDescriptorWrite.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattPeripheral() {
    }

    /**
     * Call before the app connects; the interceptor runs for every new connection, so a reconnect
     * gets a fresh service, pipe and flag.
     */
    public static void serve(final String address, final FlightControllerStandIn fc, final boolean notifies) {
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                try {
                    connect(gatt, address, fc, notifies);
                } catch (IOException e) {
                    // The interceptor method cannot throw a checked exception, so a failed
                    // Pipe.open fails the test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
    }

    private static void connect(final BluetoothGatt gatt, String address, FlightControllerStandIn fc,
                                boolean notifies) throws IOException {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // The app's own callback is kept before it is replaced; the wrapper passes only
        // connection, discovery and write callbacks on to it.
        final BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Built in every case but added only when notifies is true; otherwise the app discovers
        // just the write characteristic, and fc is never attached.
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (notifies) {
            service.addCharacteristic(notify);
            // Lets the shadow accept the app's request to turn on notification for this
            // characteristic.
            shadow.allowCharacteristicNotification(notify);
        }
        shadow.addDiscoverableService(service);

        // Carries the app's writes to fc: the callback writes the sink, fc reads the source.
        final Pipe toFc = Pipe.open();
        final OutputStream written = Channels.newOutputStream(toFc.sink());
        // A one-element array so the anonymous classes can change and read it; false until the app
        // enables notifications.
        final boolean[] enabled = new boolean[1];
        // onDescriptorWrite is handled here and not forwarded, so the app never gets that
        // callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Closing the sink on disconnect lets fc's read of the pipe source reach end of
                // stream; the app is told afterwards.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try {
                        written.close();
                    } catch (IOException ignored) {
                        // the stand-in has gone already
                    }
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // Every descriptor write sets the flag afresh: the enable value {0x01, 0x00} on
                // CLIENT_CONFIG sets it true, while the disable value {0x00, 0x00} or any other
                // descriptor sets it false.
                enabled[0] = CLIENT_CONFIG.equals(descriptor.getUuid())
                        && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                // A 21-byte write is refused with GATT_INVALID_ATTRIBUTE_LENGTH and never reaches
                // fc; a 20-byte one is piped through.
                if (value.length > ATT_PAYLOAD) {
                    status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                } else {
                    try {
                        written.write(value);
                    } catch (IOException e) {
                        status = BluetoothGatt.GATT_FAILURE;
                    }
                }
                // The app hears of every write, with the status changed when the write was refused
                // or the pipe write failed.
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // Goes through the wrapper just installed, so the app's connection callback is the
        // forwarded one.
        shadow.notifyConnection(address);
        if (!notifies) {
            return;
        }
        fc.attach(Channels.newInputStream(toFc.source()), new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte becomes a one-byte notification, or is dropped while notifications
                // are off.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The flag is checked before each piece, so bytes are dropped while notifications
                // are off. Example: len 45 from off 0 gives pieces [0,20), [20,40) and [40,45).
                for (int from = off; enabled[0] && from < off + len; from += ATT_PAYLOAD) {
                    byte[] piece = Arrays.copyOfRange(b, from, Math.min(off + len, from + ATT_PAYLOAD));
                    // The value is set first so a getValue on the characteristic inside the app's
                    // callback matches the piece.
                    notify.setValue(piece);
                    app.onCharacteristicChanged(gatt, notify, piece);
                }
            }
        });
    }
}
