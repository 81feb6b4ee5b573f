package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.text.DecimalFormat;

public class MsgBatVoltProtectV2 extends TXGLinkMessage
{
    public static final int STRATEGY_CLOSE = 0;
    public static final int STRATEGY_AUTOMATIC_RETURN = 1;
    public static final int STRATEGY_AUTOMATIC_LANDING = 2;
    public static final int STRATEGY_AUTOMATIC_HOVER = 3;

    public static final int TXG_MSG_BAT_VOLT_PROTECT_CONTROL = 0x0c;
    public static final int TXG_MSG_REQUEST_BAT_VOLT_PROTECT_LENGTH = 0;
    public static final int TXG_MSG_SET_BAT_VOLT_PROTECT_LENGTH = 5;

    public double lv_trigger_1;
    public double lv_trigger_2;
    public int lv1_strategy;
    public int lv2_strategy;

    public boolean isRequest;

    public MsgBatVoltProtectV2(boolean isRequest)
    {
        lv_trigger_1 = 10.8;
        lv_trigger_2 = 10.6;
        lv1_strategy = STRATEGY_CLOSE;
        lv2_strategy = STRATEGY_CLOSE;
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

            pack.data.putUnsignedShort((short) Math.round(lv_trigger_1 * 100));
            pack.data.putUnsignedShort((short) Math.round(lv_trigger_2 * 100));
            // strategy byte: two padding bits, then level 2 and level 1 strategies as three bits each
            StringBuffer sb = new StringBuffer();
            sb.append("00");
            // Each strategy's binary digits are parsed as a decimal number and zero-padded to
            // three places. For example, lv2 = 1 and lv1 = 3 give 00, 001 and 011, that is
            // 00001011.
            sb.append(new DecimalFormat("000").format(Integer.parseInt(Integer.toBinaryString(lv2_strategy))));
            sb.append(new DecimalFormat("000").format(Integer.parseInt(Integer.toBinaryString(lv1_strategy))));
            pack.data.putByte(CommonUtil.bitToByte(sb.toString()));
        }

        pack.control = TXG_MSG_BAT_VOLT_PROTECT_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {
        pack.data.resetIndex();
        lv_trigger_1 = pack.data.getUnsignedShort() / 100.0;
        lv_trigger_2 = pack.data.getUnsignedShort() / 100.0;
        byte lv_strategy = pack.data.getByte();
        byte[] array = CommonUtil.getBitArray(lv_strategy);
        CommonUtil.reverseByteArray(array);
        // array[0] gets weight 1, so reversed bits 0 to 2 give level 1 and bits 3 to 5 give level
        // 2. For 00001011 this yields lv1 = 3 and lv2 = 1, and the top two bits are ignored.
        lv1_strategy = array[0] + array[1] * 2 + array[2] * 4;
        lv2_strategy = array[3] + array[4] * 2 + array[5] * 4;
    }

}
