/*
 * Decodes a 20-byte spray point record, read in order: a flag and mode bytes, stick direction,
 * altitude, yaw, longitude, latitude, then a month, day, hour and minute timestamp. pack returns
 * null. getFormatResumeTime joins the timestamp fields into one string.
 */
package com.nortetor.gcssdk.protocol.telemeasuringdata;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description :喷洒点数据
 */

public class MsgSparyPointData extends TXGLinkMessage {
    public static final int TXG_MSG_SPARY_POINT_CONTROL = 74;
    public static final int TXG_MSG_SPARY_POINT_LENGTH = 20;

    public int resu_flag;
    public int resu_roll_mode;
    public int resu_pitch_mode;
    public int resu_stick_dir;
    public float resu_alt;
    public float resu_yaw;
    public double resu_lon;
    public double resu_lat;
    public int resu_mon;
    public int resu_day;
    public int resu_hour;
    public int resu_min;

    public MsgSparyPointData() {
        super();
    }

    @Override
    public TXGLinkPacket pack() {
        return null;
    }

    /**
     * 得到"月-日 小时:分钟"这样的字符串
     */
    public String getFormatResumeTime() {
        // Numbers are not zero-padded, so month 3, day 7 at 9:05 prints as 3-7 9:5.
        return resu_mon + "-" + resu_day + " " + resu_hour + ":" + resu_min;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {
        if (pack.data != null && pack.data.size() == TXG_MSG_SPARY_POINT_LENGTH) {
            pack.data.resetIndex();
            resu_flag = pack.data.getByte();
            resu_roll_mode = pack.data.getByte();
            resu_pitch_mode = pack.data.getByte();
            resu_stick_dir = pack.data.getByte();
            // Altitude is signed and yaw unsigned, both divided by 100; a raw yaw of 36000 gives
            // 360.0.
            resu_alt = pack.data.getShort() / 100.0f;
            resu_yaw = pack.data.getUnsignedShort() / 100.0f;
            resu_lon = (pack.data.getInt() / 10000000.0d);
            resu_lat = (pack.data.getInt() / 10000000.0d);
            // The time fields are unsigned bytes from 0 to 255 and are not range-checked.
            resu_mon = pack.data.getUnsignedByte();
            resu_day = pack.data.getUnsignedByte();
            resu_hour = pack.data.getUnsignedByte();
            resu_min = pack.data.getUnsignedByte();
        }
    }
}
