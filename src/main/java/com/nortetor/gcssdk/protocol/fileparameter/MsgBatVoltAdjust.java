/*
 * Builds a set-only command that carries a battery cell-series count and a voltage, under control
 * code 0x0B. unpack is empty, so nothing is read back into this object.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgBatVoltAdjust extends TXGLinkMessage {
    public static final int TXG_MSG_BAT_VOLT_ADJUST_CONTROL = 0x0B;
    public int bat_series; //电池串数
    public float bat_volt;  //电池电压
    public static final int TXG_MSG_BAT_VOLT_ADJUST_LENGTH = 3;

    public MsgBatVoltAdjust() {
        bat_series = 3;
        bat_volt = 11.1F;
    }

    @Override
    public TXGLinkPacket pack() {
        // The 3-byte body is one series byte followed by a two-byte voltage. A series count above
        // 255 keeps only its low 8 bits after the cast.
        TXGLinkPacket pack = new TXGLinkPacket(TXG_MSG_BAT_VOLT_ADJUST_LENGTH);

        pack.data.putByte((byte) bat_series);

        // Voltage is sent in hundredths of a volt, rounded, e.g. 11.1 V becomes 1110.
        pack.data.putShort((short) Math.round(bat_volt * 100));

        pack.control = TXG_MSG_BAT_VOLT_ADJUST_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack) {

    }


}
