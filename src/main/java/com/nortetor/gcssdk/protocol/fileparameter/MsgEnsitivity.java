package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgEnsitivity extends TXGLinkMessage {
    public static final int TXG_MSG_ENSITIVITY_CONTROL = 0x0A;
    public static final int TXG_MSG_REQUEST_ENSITIVITY_LENGTH = 0;
    public static final int TXG_MSG_SET_ENSITIVITY_LENGTH = 6;

    public short sensRateP;  //姿态P值
    public short sensRateD;  //姿态D值
    public short altRateP;  //定高P值

    public boolean isRequest;

    /**
     * All three gains start at 100, so a set sent without changes carries 100, 100 and 100.
     */
    public MsgEnsitivity(boolean isRequest) {
        sensRateP = 100;
        sensRateD = 100;
        altRateP = 100;
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket pack;
        if (isRequest) {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_ENSITIVITY_LENGTH);
        } else {
            pack = new TXGLinkPacket(TXG_MSG_SET_ENSITIVITY_LENGTH);

            // The receiver depends on this order: attitude P, attitude D, then altitude P, two
            // bytes each, which fills the declared 6-byte length.
            pack.data.putShort(sensRateP);
            pack.data.putShort(sensRateD);
            pack.data.putShort(altRateP);

        }

        pack.control = TXG_MSG_ENSITIVITY_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {

    }


}
