/*
 * Decodes a 16-byte pose payload into attitude angles, north and east speeds, climb rate, position
 * and relative altitude, each with its own scale. unpack reads the fields in order only when the
 * length matches. pack returns an empty 16-byte packet with control code 66.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :姿态信息
 */

public class MsgPose extends TXGLinkMessage {
    public static final int TXG_MSG_POSE_CONTROL = 66;
    public static final int TXG_MSG_POSE_LENGTH = 16;

    public int theta;
    public int phi;
    public int psi;
    public float speed_north;
    public float speed_east;
    public float climbRate;
    public double lat;
    public double lon;
    public float relaAlt;


    public MsgPose() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_POSE_LENGTH);
        msg.control = TXG_MSG_POSE_CONTROL;
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_POSE_LENGTH){
            pack.data.resetIndex();
            theta = pack.data.getByte();
            phi = pack.data.getByte();
            psi = pack.data.getUnsignedByte();
            // psi arrives unsigned at half resolution, so a raw 180 becomes 360 and the result is
            // always even.
            psi = psi*2;
            // Speeds are signed bytes divided by 10, so a raw -25 gives -2.5f, within a range of
            // -12.8 to 12.7.
            speed_north = pack.data.getByte()/10.0f;
            speed_east = pack.data.getByte()/10.0f;
            climbRate = pack.data.getByte()/10.0f;
            lat = pack.data.getInt()/10000000.0d;
            lon = pack.data.getInt()/10000000.0d;
            relaAlt = pack.data.getShort()/10.0f;
        }
    }
}
