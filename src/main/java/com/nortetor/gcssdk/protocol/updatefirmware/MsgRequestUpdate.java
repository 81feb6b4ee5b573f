/*
 * Builds the update request packet: control 0xD2 with an empty payload, so the control code alone
 * carries the request.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description:请求更新数据包
 */

public class MsgRequestUpdate extends TXGLinkMessage {

    public static final int TXG_MSG_REQUEST_UPDATE_CONTROL = 0xD2;
    public static final int TXG_MSG_REQUEST_UPDATE_LENGTH = 0;

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_REQUEST_UPDATE_LENGTH);
        packet.control = TXG_MSG_REQUEST_UPDATE_CONTROL;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
