/*
 * Builds the packet naming which module to update and the target version: control 0xD3 with three
 * one-byte fields, id, main version and sub-version.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description:更新id
 */

public class MsgUpdateID extends TXGLinkMessage {

    public static final int TXG_MSG_UPDATE_ID_CONTROL = 0xD3;
    public static final int TXG_MSG_UPDATE_ID_LENGTH = 3;

    /**
     * Module codes for updateId; the field defaults to 0, the FCU code.
     */
    public static final int UPDATE_FCU = 0X00;  // 飞控
    public static final int UPDATE_IMU = 0X01;
    public static final int UPDATE_GMU = 0X02;
    public static final int UPDATE_LIU = 0X03;
    public static final int UPDATE_OSD = 0X04;
    public static final int UPDATE_PMU = 0X06;

    public int updateId = 0; // 更新id
    public int mainVersion; // 主版本号
    public int subVersion;  // 子版本号

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_UPDATE_ID_LENGTH);
        packet.control = TXG_MSG_UPDATE_ID_CONTROL;
        // Each int is cast to a byte, keeping only its low 8 bits, so mainVersion 300 is sent as
        // 44.
        packet.data.putByte((byte) updateId);
        packet.data.putByte((byte) mainVersion);
        packet.data.putByte((byte) subVersion);
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
