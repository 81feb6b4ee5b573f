/*
 * Decodes four signed 32-bit integers into the longitude and latitude of point A, then of point B.
 * unpack ignores any payload that is not 20 bytes, and pack returns null, so this message has no
 * outgoing form.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :A-B点坐标
 */

public class MsgAddOn2 extends TXGLinkMessage {
    public static final int TXG_MSG_ADDON2_CONTROL = 76;
    public static final int TXG_MSG_ADDON2_LENGTH = 20;

    public double wpA_lon;
    public double wpA_lat;
    public double wpB_lon;
    public double wpB_lat;


    public MsgAddOn2() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_ADDON2_LENGTH){
            pack.data.resetIndex();
            // Dividing by 10000000 turns a raw 1204567890 into 120.456789.
            wpA_lon = pack.data.getInt() / 10000000.0d;
            wpA_lat = pack.data.getInt() / 10000000.0d;
            wpB_lon = pack.data.getInt() / 10000000.0d;
            wpB_lat = pack.data.getInt() / 10000000.0d;
        }
    }
}
