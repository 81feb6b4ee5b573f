/*
 * Builds the packet that ends a firmware transfer: control 0xD6 with an empty payload; unpack does
 * nothing with incoming packets.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description:固件更新完成
 */

public class MsgUpdateDone extends TXGLinkMessage {

    public static final int TXG_MSG_UPDATE_DONE_CONTROL = 0xD6;
    public static final int TXG_MSG_UPDATE_DONE_LENGTH = 0;

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet =  new TXGLinkPacket(TXG_MSG_UPDATE_DONE_LENGTH);
        packet.control = TXG_MSG_UPDATE_DONE_CONTROL;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
