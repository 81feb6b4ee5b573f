package com.nortetor.gcssdk.usb.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort {

    /**
     * With STOPBITS_1 and PARITY_NONE, these give the common 8N1 setting for setParameters.
     */
    int DATABITS_8 = 8;

    int STOPBITS_1 = 1;

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Returns the number of bytes read, 0 when none arrived within the timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * dataBits, stopBits and parity take the constants above.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
