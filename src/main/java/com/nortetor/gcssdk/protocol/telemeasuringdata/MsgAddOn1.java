/*
 * Decodes a 20-byte telemetry payload into lidar state and altitude, a signal strength value, a
 * flow reading, a capacity value and a map of device connection flags. unpack acts only when the
 * payload length matches. It then reads the fields in a fixed order from the start of the buffer.
 * pack only builds a packet of that length with this message's control code and writes no fields.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.type.DeviceType;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.util.HashMap;

/**
 * Description :飞联信息
 */

public class MsgAddOn1 extends TXGLinkMessage {
    public static final int TXG_MSG_ADDON1_CONTROL = 75;
    public static final int TXG_MSG_ADDON1_LENGTH = 20;

    public int lidar_state;
    public float lidar_alt;
    public int rc_rssi;
    public int flowMeter;
    public byte devStatusRaw;
    public int flowCap;
    /**
     * Filled by unpack from the status byte with PUMP, LIDAR and FLOW entries; stays empty until a
     * payload of the right length has been decoded.
     */
    public HashMap<DeviceType,Boolean> devStatus = new HashMap<>();


    public MsgAddOn1() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket msg = new TXGLinkPacket(TXG_MSG_ADDON1_LENGTH);
        msg.control = TXG_MSG_ADDON1_CONTROL;
        return msg;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if(pack.data != null && pack.data.size() == TXG_MSG_ADDON1_LENGTH){
            pack.data.resetIndex();
            lidar_state = pack.data.getUnsignedByte();
            // Unsigned 16-bit value divided by 100, so a raw 1234 yields 12.34f.
            lidar_alt = pack.data.getUnsignedShort()/100.0f;
            rc_rssi = pack.data.getUnsignedByte();
            flowMeter = pack.data.getUnsignedShort();
            devStatusRaw = pack.data.getByte();
            // 解析外挂设备连接状态
            byte[] result = CommonUtil.getBitArray(devStatusRaw);
            devStatus.put(DeviceType.PUMP,result[0] == 1 ? true : false);
            devStatus.put(DeviceType.LIDAR,result[1] == 1 ? true : false);
            devStatus.put(DeviceType.FLOW,result[2] == 1 ? true : false);

            // Read after the status byte and multiplied by 10, so a raw 250 becomes 2500.
            flowCap = pack.data.getUnsignedShort()*10;
        }
    }
}
