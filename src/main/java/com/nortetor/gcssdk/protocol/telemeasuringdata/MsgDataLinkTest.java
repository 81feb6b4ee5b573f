/*
 * Decodes four unsigned 16-bit counters from a 20-byte link test payload, in the order FCU
 * receive, FCU send, link from BT and link from FCU. Only the first 8 bytes of the payload are
 * read. pack builds a 20-byte packet with control code 254 and writes no counters.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :链路测试
 */

public class MsgDataLinkTest extends TXGLinkMessage {
    public static final int TXG_MSG_TEST_CONTROL = 254;
    public static final int TXG_MSG_TEST_LENGTH = 20;

    public int fcuRecevieCount;
    public int fcuSendCount;
    public int dataLinkFromBTCount;
    public int dataLinkFromFcuCount;


    public MsgDataLinkTest() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_TEST_LENGTH);
        msg.control = TXG_MSG_TEST_CONTROL;
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_TEST_LENGTH){
            pack.data.resetIndex();
            // Each counter is read unsigned, so it ranges from 0 to 65535 and never comes out
            // negative.
            fcuRecevieCount = pack.data.getUnsignedShort();
            fcuSendCount = pack.data.getUnsignedShort();
            dataLinkFromBTCount = pack.data.getUnsignedShort();
            dataLinkFromFcuCount = pack.data.getUnsignedShort();
        }
    }
}
