/*
 * Decodes six signed 16-bit values from a 12-byte payload into three accelerations and the angles
 * theta, phi and psi, each divided by 100. A payload of any other size leaves the fields
 * unchanged, and pack returns null.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :IMU数据
 */

public class MsgIMUData extends TXGLinkMessage {
    public static final int TXG_MSG_IMU_CONTROL = 69;
    public static final int TXG_MSG_IMU_LENGTH = 12;

    public float accel_x;
    public float accel_y;
    public float accel_z;
    public float theta;
    public float phi;
    public float psi;

    public MsgIMUData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_IMU_LENGTH){
            pack.data.resetIndex();
            // A raw -981 becomes -9.81f; the signed read allows negative values on every axis.
            accel_x = pack.data.getShort()/100.0f;
            accel_y = pack.data.getShort()/100.0f;
            accel_z = pack.data.getShort()/100.0f;
            theta = (pack.data.getShort()/100.0f);
            phi = (pack.data.getShort()/100.0f);
            psi = (pack.data.getShort()/100.0f);
        }
    }
}
