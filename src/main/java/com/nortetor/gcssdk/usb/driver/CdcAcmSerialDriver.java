/*
 * Serial driver for USB CDC-ACM devices, with one port. isCdcAcm accepts a device only when it has
 * an ACM communication interface and a CDC data interface. The port's open claims both interfaces
 * and finds the data interface's bulk IN and OUT endpoints. read and write then run bulk transfers
 * on those endpoints, and setParameters sends the line coding and raises DTR and RTS through the
 * control interface. open has to come first, and after close, reads and writes throw.
 */
package com.nortetor.gcssdk.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Driver for devices of the standard USB CDC-ACM class (a communication interface and a data
 * interface with a bulk endpoint each way).
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * Abstract control model subclass within the communications interface class.
     */
    private static final int USB_SUBCLASS_ACM = 2;
    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * bmRequestType 0x21: a class request, host to device, addressed to an interface.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    /**
     * CDC class request codes for line coding and for the control-line state.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR = 0x01;
    private static final int CONTROL_RTS = 0x02;
    /**
     * Used for control transfers and for writes given a timeout of 0 or less.
     */
    private static final int USB_WRITE_TIMEOUT = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    /**
     * Example: a device with a comm interface of subclass 2 and a data interface passes; either
     * interface alone fails.
     */
    static boolean isCdcAcm(UsbDevice device) {
        boolean comm = false;
        boolean data = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && usbInterface.getInterfaceSubclass() == USB_SUBCLASS_ACM) {
                comm = true;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                data = true;
            }
        }
        return comm && data;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Returns the same port on every call; UsbConnection uses the first entry.
        return Collections.singletonList(port);
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            this.connection = connection;
            // If several interfaces match, the last of each class is kept; unlike isCdcAcm, this
            // loop does not check the subclass.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            // The conditions run left to right, so a missing interface is reported before any
            // claim; force detaches a kernel driver.
            if (controlInterface == null || dataInterface == null
                    || !connection.claimInterface(controlInterface, true)
                    || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC-ACM interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                // Non-bulk endpoints are skipped; the last bulk endpoint of each direction is
                // kept.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
        }

        @Override
        public void close() throws IOException {
            if (connection != null) {
                connection.close();
                // Setting it to null makes later read and write calls throw instead of using a
                // closed connection.
                connection = null;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port closed");
            }
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            // bulkTransfer returns a negative value on error or timeout; it becomes 0, an empty
            // read rather than an exception.
            return Math.max(count, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port closed");
            }
            int offset = 0;
            // 64 bytes is the fallback when the endpoint reports no size; 150 bytes then go out as
            // 64, 64 and 22.
            int packetSize = writeEndpoint.getMaxPacketSize() > 0 ? writeEndpoint.getMaxPacketSize() : 64;
            while (offset < src.length) {
                byte[] chunk = Arrays.copyOfRange(src, offset, Math.min(src.length, offset + packetSize));
                int written = connection.bulkTransfer(writeEndpoint, chunk, chunk.length,
                        timeoutMillis > 0 ? timeoutMillis : USB_WRITE_TIMEOUT);
                // A transfer that moves nothing aborts the write; a partial transfer resumes from
                // the new offset on the next pass.
                if (written <= 0) {
                    throw new IOException("USB write failed at " + offset + " of " + src.length);
                }
                offset += written;
            }
            return offset;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only stopBits 2 selects two stop bits; every other value sends 0, which means one
            // stop bit.
            byte stopBitsByte = (byte) (stopBits == 2 ? 2 : 0);
            // Seven-byte line coding: the baud rate as a little-endian 32-bit value, then stop
            // bits, parity and data bits; 115200 is sent as 00 C2 01 00.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stopBitsByte, (byte) parity, (byte) dataBits};
            int interfaceId = controlInterface.getId();
            if (connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, interfaceId,
                    lineCoding, lineCoding.length, USB_WRITE_TIMEOUT) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
            // The result is ignored, so only the line coding can make this method fail.
            connection.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE,
                    CONTROL_DTR | CONTROL_RTS, interfaceId, null, 0, USB_WRITE_TIMEOUT);
        }
    }
}
