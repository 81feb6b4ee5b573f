/*
 * Builds outgoing route-setup packets on control 0x81, with the body layout picked by the type
 * passed to the constructor: a three-byte global packet, or a 23-byte waypoint packet carrying
 * either a WpTask or a SnapshotTask. Callers fill the public fields before calling pack, and the
 * task object matching the type must be assigned first. unpack does nothing, so replies are not
 * decoded here.
 */
package com.nortetor.gcssdk.protocol.databinding;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgJobRouteBinding extends TXGLinkMessage {
    public static final int TXG_MSG_JOB_ROUTE_BINDING_CONTROL = 0x81;

    // 设置不同类型的任务包
    // 全局包
    public static final int TYPE_SET_GLOBAL_PARAMETERS = 0;
    // 一般航线航点和普通拍照航点
    public static final int TYPE_SET_WP = 1;
    // 快门类型航点
    public static final int TYPE_SET_WP_FOR_SNAPSHOT = 2;

    public static final int WP_ID_16 = 16;
    public static final int WP_ID_18 = 18;
    public static final int WP_ID_21 = 21;

    // 设置全局 所需要的包的长度
    public static final int TXG_MSG_SET_GLOBAL_PARAMETERS_LENGTH = 3;
    // 设置航点 所需要的包的长度
    public static final int TXG_MSG_SET_WP_LENGTH = 23;

    public int firstWp;
    public int nextWp;
    public int cycleNum;

    public int wpNo;
    public int wpId;
    public double wpLon;
    public double wpLat;
    public float wpAlt;
    public float wpV;
    public int wpHead;

    public short wpDelay;
    public int wpNum;

    //普通航点，用于快门
    public static class WpTask {
        public byte m_uT_Shutter;
        public float m_fPTZ_Pitch;
        public float m_fPTZ_Psi;
        public byte m_uDevice;
    }

    //快门类型航点的任务参数
    public static class SnapshotTask {
        public byte m_uDelayTime;
        public short m_sTimingTime;
        public short m_sDistance;
        public byte m_uAttribution;
    }

    public WpTask wpTask;
    public SnapshotTask snapshotTask;

    /**
     * Fixed at construction; pack reads it to choose the layout, so one instance builds only one
     * kind of packet.
     */
    private int setType;

    public MsgJobRouteBinding(int setType) {
        this.setType = setType;
    }

    @Override
    public TXGLinkPacket pack() {
        // This three-byte packet is returned with nothing written when setType matches none of the
        // three types.
        TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_SET_GLOBAL_PARAMETERS_LENGTH);
        if (setType == TYPE_SET_GLOBAL_PARAMETERS) {
            packet = new TXGLinkPacket(TXG_MSG_SET_GLOBAL_PARAMETERS_LENGTH);
            // The global body order is cycle count, first waypoint, then waypoint count, each cut
            // to its low byte.
            packet.data.putByte((byte) cycleNum);
            packet.data.putByte((byte) firstWp);
            packet.data.putByte((byte) wpNum);
        } else if (setType == TYPE_SET_WP) {
            // The 23 bytes are 16 of waypoint header, 6 of task data and 1 for nextWp.
            packet = new TXGLinkPacket(TXG_MSG_SET_WP_LENGTH);
            packet.data.putByte((byte) wpNo);
            packet.data.putByte((byte) wpId);
            // Scaling before the int cast truncates toward zero. Longitude 116.5 becomes
            // 1165000000, altitude 120.5 becomes 1205, speed 5.5 becomes 55, and heading 359 is
            // halved to 179 so it fits one byte.
            packet.data.putInt((int) (wpLon * 1e7));
            packet.data.putInt((int) (wpLat * 1e7));
            packet.data.putShort((short) (wpAlt * 10));
            packet.data.putByte((byte) (wpV * 10));
            packet.data.putByte((byte) (wpHead / 2));
            packet.data.putShort(wpDelay);
            packet.data.putByte(wpTask.m_uT_Shutter);
            // Pitch and psi go out in tenths as signed shorts, so -45.5 becomes -455.
            packet.data.putShort((short) (wpTask.m_fPTZ_Pitch * 10.0f));
            packet.data.putShort((short) (wpTask.m_fPTZ_Psi * 10.0f));
            packet.data.putByte(wpTask.m_uDevice);
            packet.data.putByte((byte) nextWp);
        } else if (setType == TYPE_SET_WP_FOR_SNAPSHOT) {
            // The header matches the WpTask layout; only the six task bytes differ before nextWp
            // closes the packet.
            packet = new TXGLinkPacket(TXG_MSG_SET_WP_LENGTH);
            packet.data.putByte((byte) wpNo);
            packet.data.putByte((byte) wpId);
            packet.data.putInt((int) (wpLon * 1e7));
            packet.data.putInt((int) (wpLat * 1e7));
            packet.data.putShort((short) (wpAlt * 10));
            packet.data.putByte((byte) (wpV * 10));
            packet.data.putByte((byte) (wpHead / 2));
            packet.data.putShort(wpDelay);
            packet.data.putByte(snapshotTask.m_uDelayTime);
            packet.data.putShort(snapshotTask.m_sTimingTime);
            packet.data.putShort(snapshotTask.m_sDistance);
            packet.data.putByte(snapshotTask.m_uAttribution);
            packet.data.putByte((byte) nextWp);
        }
        // This is set after the branches so every layout, including the fallback, shares the same
        // control value.
        packet.control = TXG_MSG_JOB_ROUTE_BINDING_CONTROL;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
