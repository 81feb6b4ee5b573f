/*
 * Decodes nine signed 16-bit values from an 18-byte payload: gyro and accelerometer axes divided
 * by 100, then magnetometer axes taken as raw counts. pack returns null, and any other length
 * leaves the fields as they were.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :Sensor数据
 */

public class MsgSensorData extends TXGLinkMessage {
    public static final int TXG_MSG_SENSOR_CONTROL = 65;
    public static final int TXG_MSG_SENSOR_LENGTH = 18;

    public float gyro_x;
    public float gyro_y;
    public float gyro_z;
    public float accel_x;
    public float accel_y;
    public float accel_z;
    public float mag_x;
    public float mag_y;
    public float mag_z;

    public MsgSensorData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_SENSOR_LENGTH){
            pack.data.resetIndex();
            gyro_x = pack.data.getShort()/100.0f;
            gyro_y = pack.data.getShort()/100.0f;
            gyro_z = pack.data.getShort()/100.0f;
            accel_x = pack.data.getShort()/100.0f;
            accel_y = pack.data.getShort()/100.0f;
            accel_z = pack.data.getShort()/100.0f;
            // No scale is applied, so a raw -320 becomes -320.0f. The gyro and accel values above
            // are divided by 100, so a raw 123 gives 1.23.
            mag_x = pack.data.getShort();
            mag_y = pack.data.getShort();
            mag_z = pack.data.getShort();
        }
    }
}
