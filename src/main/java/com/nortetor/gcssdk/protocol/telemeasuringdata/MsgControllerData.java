/*
 * Decodes eight signed bytes into stick, mode and auxiliary channel values in the order ail, ele,
 * thr, rud, mode, AUX1, AUX2, AUX3. unpack acts only on an 8-byte payload. pack returns an 8-byte
 * packet with control code 70 and writes no channel values.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :遥控数据
 */

public class MsgControllerData extends TXGLinkMessage {
    public static final int TXG_MSG_CONTROLLER_CONTROL = 70;
    public static final int TXG_MSG_CONTROLLER_LENGTH = 8;

    public int rc_ail;
    public int rc_ele;
    public int rc_thr;
    public int rc_rud;
    public int rc_mode;
    public int rc_AUX1;
    public int rc_AUX2;
    public int rc_AUX3;

    public MsgControllerData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_CONTROLLER_LENGTH);
        msg.control = TXG_MSG_CONTROLLER_CONTROL;
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_CONTROLLER_LENGTH){
            pack.data.resetIndex();
            // Each byte is sign-extended into the int field, so a raw 0xF6 is stored as -10, not
            // 246.
            rc_ail = pack.data.getByte();;
            rc_ele = pack.data.getByte();;
            rc_thr = pack.data.getByte();;
            rc_rud = pack.data.getByte();;
            rc_mode = pack.data.getByte();;
            rc_AUX1 = pack.data.getByte();
            rc_AUX2 = pack.data.getByte();
            rc_AUX3 = pack.data.getByte();
        }
    }
}
