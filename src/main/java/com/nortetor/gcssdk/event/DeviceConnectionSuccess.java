package com.nortetor.gcssdk.event;

/**
 * Connected device's name, address and connection type, all public and unset initially (connectionType -1; 0 is USB).
 */
public class DeviceConnectionSuccess {
    public String     name;
    public String     address;
    public int connectionType = -1;
}
