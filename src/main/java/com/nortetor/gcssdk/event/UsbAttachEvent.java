/*
 * Empty marker event; UsbRecevier posts it on attach and on granted permission.
 */
package com.nortetor.gcssdk.event;

public class UsbAttachEvent {
}
