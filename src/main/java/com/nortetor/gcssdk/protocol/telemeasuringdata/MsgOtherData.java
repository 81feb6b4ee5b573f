/*
 * Decodes a single unsigned 32-bit value, T_All, from a 4-byte payload; pack returns null.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :其他数据
 */

public class MsgOtherData extends TXGLinkMessage {
    public static final int TXG_MSG_OTHER_DATA_CONTROL = 72;
    public static final int TXG_MSG_OTHER_DATA_LENGTH = 4;

    public long T_All;

    public MsgOtherData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_OTHER_DATA_LENGTH){
            pack.data.resetIndex();
            // Held in a long so that raw values above 2147483647 stay positive; for example,
            // 0xFFFFFFFF gives 4294967295.
            T_All = pack.data.getUnsignedInt();
        }
    }
}
