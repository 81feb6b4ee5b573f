/*
 * Scans the devices in UsbManager's device list and wraps each one a driver here recognises.
 * findAllDrivers runs probeDevice on every device and keeps the non-null results. Only devices
 * passing CdcAcmSerialDriver.isCdcAcm get a driver, a new CdcAcmSerialDriver.
 */
package com.nortetor.gcssdk.usb.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a driver here can serve.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (CdcAcmSerialDriver.isCdcAcm(device)) {
            return new CdcAcmSerialDriver(device);
        }
        // Null means no driver fits, and findAllDrivers leaves such devices out.
        return null;
    }
}
