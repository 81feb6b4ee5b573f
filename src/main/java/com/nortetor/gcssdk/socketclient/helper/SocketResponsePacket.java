/*
 * Pairs the received bytes with their text form and offers equality checks against either.
 */
package com.nortetor.gcssdk.socketclient.helper;

import java.util.Arrays;

public class SocketResponsePacket {

    private final byte[] data;

    private final String message;

    public SocketResponsePacket(byte[] data, String message) {
        this.data = data;
        this.message = message;
    }

    public boolean isMatch(String message) {
        // A null message never matches, even when null is passed.
        return getMessage() == null ? false : getMessage().equals(message);
    }

    public boolean isMatch(byte[] bytes) {
        // Uses Arrays.equals, so null data matches only a null argument.
        return Arrays.equals(getData(), bytes);
    }

    public byte[] getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    final SocketResponsePacket self = this;
}
