/*
 * Decodes one 24-byte record: a record number, longitude, latitude, altitude, then roll, pitch and
 * yaw. unpack reads these in that order from the start of the payload and leaves every field at
 * its previous value when the length differs. pack returns null. toString prints latitude before
 * longitude and pitch before roll, which differs from the wire order.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :航点信息
 */

public class MsgAddOn3 extends TXGLinkMessage {
    public static final int TXG_MSG_ADDON3_CONTROL = 77;
    public static final int TXG_MSG_ADDON3_LENGTH = 24;

    public int nRecNo = 0;			// 记录项序号
    public double dRecLongitude = 0.0;		// 记录项经度
    public double dRecLatitde = 0.0; 		// 记录项纬度
    public double dRecAltitude = 0.0;	// 记录项海拔高度
    public float fRecRoll = 0.0f;
    public float fRecPitch = 0.0f;
    public float fRecYaw = 0.0f;

    public MsgAddOn3() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_ADDON3_LENGTH){
            pack.data.resetIndex();
            nRecNo = pack.data.getUnsignedShort();
            dRecLongitude = pack.data.getInt()/10000000.0d;
            dRecLatitde = pack.data.getInt()/10000000.0d;
            // Altitude uses a scale of 1000, not 10000000, so a raw 12345 becomes 12.345.
            dRecAltitude = pack.data.getInt()/1000.0d;
            fRecRoll = (float)(pack.data.getShort()/100.0d);
            fRecPitch = (float)(pack.data.getShort()/100.0d);
            // Yaw is read unsigned while roll and pitch are signed, so a raw 35999 gives 359.99.
            fRecYaw = (float)(pack.data.getUnsignedShort()/100.0d);

        }
    }

    @Override
    public String toString() {
        return nRecNo + "   " + dRecLatitde + "   " + dRecLongitude + "   " + dRecAltitude + "   " + fRecPitch + "    " + fRecRoll + "   " + fRecYaw + "   " + dRecAltitude;
    }
}
