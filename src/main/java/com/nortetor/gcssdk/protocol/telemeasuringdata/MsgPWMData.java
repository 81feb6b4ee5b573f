/*
 * Decodes eight one-byte values, m1 to m8, in order from an 8-byte payload. pack returns null, and
 * any other payload size leaves the fields untouched.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :PWM数据
 */

public class MsgPWMData extends TXGLinkMessage {
    public static final int TXG_MSG_PWM_CONTROL = 71;
    public static final int TXG_MSG_PWM_LENGTH = 8;

    public int m1;
    public int m2;
    public int m3;
    public int m4;
    public int m5;
    public int m6;
    public int m7;
    public int m8;

    public MsgPWMData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_PWM_LENGTH){
            pack.data.resetIndex();
            // Bytes are sign-extended, so wire values above 127 come out negative; a raw 200
            // becomes -56.
            m1 = pack.data.getByte();
            m2 = pack.data.getByte();
            m3 = pack.data.getByte();
            m4 = pack.data.getByte();
            m5 = pack.data.getByte();
            m6 = pack.data.getByte();
            m7 = pack.data.getByte();
            m8 = pack.data.getByte();
        }
    }
}
