/*
 * Decodes an 18-byte GPS payload into satellite count, position, altitude, speeds, horizontal
 * accuracy and a state byte, read in that fixed order. Each value is a fixed-point integer divided
 * by its own scale. pack only builds an empty 18-byte packet with control code 68.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :GPS数据
 */

public class MsgGPSData extends TXGLinkMessage {
    public static final int TXG_MSG_GPS_DATA_CONTROL = 68;
    public static final int TXG_MSG_GPS_DATA_LENGTH = 18;

    public int sat_Num;
    public double lat;
    public double lon;
    public float alt;
    public float velocity;
    public float vel_D;
    public float HAcc;
    public int state;

    public MsgGPSData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_GPS_DATA_LENGTH);
        msg.control = TXG_MSG_GPS_DATA_CONTROL;
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_GPS_DATA_LENGTH){
            pack.data.resetIndex();
            sat_Num = pack.data.getUnsignedByte();
            lat = pack.data.getInt()/10000000.0d;
            lon = pack.data.getInt()/10000000.0d;
            // Altitude uses a scale of 10, the speeds 100 and HAcc 1000, so a raw 1234 gives alt
            // 123.4, velocity 12.34 and HAcc 1.234.
            alt = pack.data.getShort()/10.0f;
            velocity = pack.data.getShort()/100.0f;
            vel_D = pack.data.getShort()/100.0f;
            HAcc = pack.data.getUnsignedShort()/1000.0f;
            state = pack.data.getUnsignedByte();
        }
    }
}
