/*
 * Builds the request with control 0xE2 and a one-byte payload: 0xFF when syncType is true, which
 * is the default, or 0x00 when it is false. unpack reads nothing, and the public constant of 4 + 1
 * = 5 is not checked here.
 */
package com.nortetor.gcssdk.protocol.blackbox;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * 吊挂请求黑匣子最后一个索引
 */
public class MsgRequestBlackboxLastIndex extends TXGLinkMessage {
    public static final int TXG_MSG_REQUEST_BLACKBOX_LAST_INDEX = 0xE2;
    public static final int TXG_MSG_REQUEST_BLACKBOX_LAST_INDEX_LENGTH = 4 + 1;
    private static final int REQUEST_FLIGHT_LENGTH = 1;


    private boolean syncType = true;

    public MsgRequestBlackboxLastIndex() {

    }

    public MsgRequestBlackboxLastIndex(boolean syncType) {
        this.syncType = syncType;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = null;

        // Both branches create the same one-byte packet; only the payload byte differs.
        if (syncType) {
            packet = new TXGLinkPacket(REQUEST_FLIGHT_LENGTH);
            packet.data.putByte((byte) 0xFF);
        } else {
            packet = new TXGLinkPacket(REQUEST_FLIGHT_LENGTH);
            packet.data.putByte((byte) 0x00);
        }

        packet.control = TXG_MSG_REQUEST_BLACKBOX_LAST_INDEX;

        return packet;
    }
}
