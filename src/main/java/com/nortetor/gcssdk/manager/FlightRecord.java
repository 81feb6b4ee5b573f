/*
 * Holds one timestamped link record carrying a message, a packet or both, depending on the
 * constructor; any field not passed stays null.
 */
package com.nortetor.gcssdk.manager;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class FlightRecord
{
    /**
     * Public and mutable; the constructors only copy the given references.
     */
    public long time;
    public TXGLinkMessage message;
    public TXGLinkPacket packet;

    public FlightRecord(long time, TXGLinkMessage message)
    {
        this.time = time;
        this.message = message;
    }

    public FlightRecord(long time, TXGLinkPacket packet)
    {
        this.time = time;
        this.packet = packet;
    }

    public FlightRecord(long time, TXGLinkMessage message, TXGLinkPacket packet)
    {
        this.time = time;
        this.message = message;
        this.packet = packet;
    }
}
