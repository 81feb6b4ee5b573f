/*
 * Carries the 21-byte way-point payload of control 73 unparsed: unpack copies the bytes into data
 * and pack writes them back unchanged.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :航点数据, kept as its raw payload
 */
public class MsgWayPointData extends TXGLinkMessage {
    public static final int TXG_MSG_WAY_POINT_CONTROL = 73;
    public static final int TXG_MSG_WAY_POINT_LENGTH = 21;

    public byte[] data = new byte[TXG_MSG_WAY_POINT_LENGTH];

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_WAY_POINT_LENGTH);
        msg.control = TXG_MSG_WAY_POINT_CONTROL;
        // Writes the whole array, so data should stay 21 bytes long to fill the payload exactly.
        msg.data.putByteArr(data);
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        // Any other length leaves data as it was.
        if (pack.data != null && pack.data.size() == TXG_MSG_WAY_POINT_LENGTH) {
            pack.data.resetIndex();
            for (int i = 0; i < TXG_MSG_WAY_POINT_LENGTH; i++) {
                data[i] = pack.data.getByte();
            }
        }
    }
}
