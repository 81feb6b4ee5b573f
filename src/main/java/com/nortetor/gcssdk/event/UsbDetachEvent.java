/*
 * Empty marker event; UsbRecevier posts it when a USB device or accessory detaches.
 */
package com.nortetor.gcssdk.event;

public class UsbDetachEvent {

}
