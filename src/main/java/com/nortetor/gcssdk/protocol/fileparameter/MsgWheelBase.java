/*
 * Packs wheelbase reads and writes under control code 9: a request carries no payload, and a set
 * carries wheelbase as one byte. Choose the mode in the constructor and assign wheelbase before
 * pack(); unpack does nothing.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgWheelBase extends TXGLinkMessage {
    public final static int TXG_MSG_WHEEL_BASE_CONTROL = 9;
    public final static int TXG_MSG_REQUEST_WHEEL_BASE_LENGTH = 0;
    public final static int TXG_MSG_SET_WHEEL_BASE_LENGTH = 1;

    public int wheelbase;
    public boolean isRequest;

    public MsgWheelBase(boolean isRequest) {
        super();
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet;
        if (isRequest) {
            packet = new TXGLinkPacket(TXG_MSG_REQUEST_WHEEL_BASE_LENGTH);
        } else {
            packet = new TXGLinkPacket(TXG_MSG_SET_WHEEL_BASE_LENGTH);
            // The byte cast keeps only the low 8 bits, so wheelbase must fit 0–255 to arrive
            // unchanged.
            packet.data.putByte((byte) wheelbase);
        }
        packet.control = TXG_MSG_WHEEL_BASE_CONTROL;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {
    }
}
