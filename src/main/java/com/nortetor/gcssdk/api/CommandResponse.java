package com.nortetor.gcssdk.api;

import com.nortetor.gcssdk.protocol.type.MAV_RESULT;

/**
 * Holds the command id, its MAV_RESULT and the raw packet bytes.
 */
public class CommandResponse {
    public int command;
    /**
     * mav result type
     */
    public MAV_RESULT result;
    /**
     * mav packet data full
     */
    public byte[] originData;
}
