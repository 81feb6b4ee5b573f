/*
 * Packs a reset-to-defaults command under control code 15: a one-byte payload with no settable
 * fields.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgResetDefault extends TXGLinkMessage{

    public final static int TXG_MSG_RESET_DEFAULT_CONTROL = 15;
    public final static int TXG_MSG_RESET_DEFAULT_LENGTH = 1;

    public MsgResetDefault() {
        super();

    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        packet = new TXGLinkPacket(TXG_MSG_RESET_DEFAULT_LENGTH);
        // The fixed value 1 fills the single byte that TXG_MSG_RESET_DEFAULT_LENGTH declares.
        packet.data.putByte((byte) 1);
        packet.control = TXG_MSG_RESET_DEFAULT_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
