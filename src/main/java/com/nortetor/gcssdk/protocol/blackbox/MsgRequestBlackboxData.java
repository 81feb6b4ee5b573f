/*
 * Builds the request with control 0xE1 and a one-byte payload: 0xFF when syncType is true, which
 * is the default, and 0x00 when it is false. unpack reads nothing, and RX_ID keeps the packet
 * default.
 */
package com.nortetor.gcssdk.protocol.blackbox;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * 吊挂请求是否同步飞机log
 */
public class MsgRequestBlackboxData extends TXGLinkMessage {
    public static final int TXG_MSG_REQUEST_BLACKBOX_DATA = 0xE1;
    private static final int REQUEST_LENGTH = 1;
    private boolean syncType = true;

    public MsgRequestBlackboxData() {

    }

    public MsgRequestBlackboxData(boolean syncType) {
        this.syncType = syncType;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }

    @Override
    public TXGLinkPacket pack() {
        //数据长度为1
        TXGLinkPacket packet = new TXGLinkPacket(REQUEST_LENGTH);
        if (syncType) {
            packet.data.putByte((byte) 0xFF);
        } else {
            packet.data.putByte((byte) 0x00);
        }

        packet.control = TXG_MSG_REQUEST_BLACKBOX_DATA;

        return packet;
    }
}
