/*
 * Picks the first USB serial device the prober finds, uses its first port at 8N1 and the given
 * baud rate, and feeds AbsConnection through timed port reads and writes. Without permission, the
 * attempt sends a permission request and then fails, so connect has to be called again once the
 * user grants access.
 */
package com.nortetor.gcssdk.connection.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.nortetor.gcssdk.connection.AbsConnection;
import com.nortetor.gcssdk.usb.driver.UsbSerialDriver;
import com.nortetor.gcssdk.usb.driver.UsbSerialPort;
import com.nortetor.gcssdk.usb.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * TXGLink over a USB serial device (8N1 at the given baud rate).
 */
public class UsbConnection extends AbsConnection {

    /** Broadcast with the user's answer to the permission request (UsbRecevier takes it). */
    public static final String ACTION_USB_PERMISSION = "com.nortetor.gcssdk.USB_PERMISSION";
    private static final int READ_TIMEOUT = 200;
    private static final int WRITE_TIMEOUT = 1000;

    private final Context context;
    private final int baudRate;

    private UsbSerialPort port;

    public UsbConnection(Context context, int baudRate) {
        this.context = context;
        this.baudRate = baudRate;
    }

    @Override
    protected void openConnection() throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Only the first driver is used; any other attached serial devices are ignored.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            throw new IOException("No USB serial device");
        }
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        if (!usbManager.hasPermission(device)) {
            // FLAG_MUTABLE lets the system add the device and the granted flag as extras to the
            // broadcast intent.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE));
            throw new IOException("No permission for the USB device");
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("Could not open the USB device");
        }
        port = driver.getPorts().get(0);
        port.open(connection);
        port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE);
    }

    @Override
    protected int readDataBlock(byte[] buffer) throws IOException {
        // The 200 ms timeout makes the read loop come back regularly and recheck the connection
        // status; the CDC-ACM port returns 0 on timeout, which the loop treats as no data.
        return port.read(buffer, READ_TIMEOUT);
    }

    @Override
    protected void sendBuffer(byte[] buffer) throws IOException {
        // A failed write throws, so the writer thread reports onComError and disconnects.
        port.write(buffer, WRITE_TIMEOUT);
    }

    @Override
    protected void closeConnection() throws IOException {
        if (port != null) {
            port.close();
        }
    }
}
