/*
 * Builds the restart request for the firmware update flow: control 0xD1 and a one-byte payload
 * fixed at 0x01, matching the declared length of 1.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgRequestRestart extends TXGLinkMessage {

    public static final int TXG_MSG_REQUEST_RESTART = 0xD1;
    public static final int TXG_MSG_REQUEST_RESTART_LENGTH = 1;

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_REQUEST_RESTART_LENGTH);
        packet.control = TXG_MSG_REQUEST_RESTART;
        packet.data.putByte((byte) 0x01);
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
