package com.nortetor.gcssdk.usb.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * An interface to a set of ports which is backed by one physical USB
 * device.
 */
public interface UsbSerialDriver {

    /**
     * Each port in the list is backed by the same physical device returned by getDevice.
     */
    List<UsbSerialPort> getPorts();
    UsbDevice getDevice();

}
