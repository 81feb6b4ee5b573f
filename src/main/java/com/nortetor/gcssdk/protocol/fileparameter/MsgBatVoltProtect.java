package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgBatVoltProtect extends TXGLinkMessage
{
    public static final int STRATEGY_CLOSE = 0;
    public static final int STRATEGY_AUTOMATIC_RETURN = 1;
    public static final int STRATEGY_AUTOMATIC_LANDING = 2;

    public static final int TXG_MSG_BAT_VOLT_PROTECT_CONTROL = 0x0c;
    public static final int TXG_MSG_REQUEST_BAT_VOLT_PROTECT_LENGTH = 0;
    public static final int TXG_MSG_SET_BAT_VOLT_PROTECT_LENGTH = 5;

    /**
     * Trigger voltages are held in volts. On the wire each is an unsigned short of hundredths, so
     * 10.8 goes out as 1080.
     */
    public double lv_trigger_1;
    public double lv_trigger_2;
    public int lv_strategy;

    public boolean isRequest;

    public MsgBatVoltProtect(boolean isRequest)
    {
        lv_trigger_1 = 10.8;
        lv_trigger_2 = 10.6;
        lv_strategy = STRATEGY_CLOSE;
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_BAT_VOLT_PROTECT_LENGTH);
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_BAT_VOLT_PROTECT_LENGTH);

            // The body order is trigger 1, trigger 2, then the strategy byte, which is the order
            // unpack reads back.
            pack.data.putUnsignedShort((short) Math.round(lv_trigger_1 * 100));
            pack.data.putUnsignedShort((short) Math.round(lv_trigger_2 * 100));
            pack.data.putByte((byte) lv_strategy);
        }

        pack.control = TXG_MSG_BAT_VOLT_PROTECT_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {
        pack.data.resetIndex();
        // resetIndex starts reading at the first body byte. Dividing by 100.0 restores volts, e.g.
        // 1060 becomes 10.6.
        lv_trigger_1 = pack.data.getUnsignedShort() / 100.0;
        lv_trigger_2 = pack.data.getUnsignedShort() / 100.0;
        lv_strategy = pack.data.getByte();
    }

}
