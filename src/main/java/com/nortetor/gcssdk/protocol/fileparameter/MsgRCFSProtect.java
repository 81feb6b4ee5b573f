package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.text.DecimalFormat;

public class MsgRCFSProtect extends TXGLinkMessage
{
    public static final int STRATEGY_AUTOMATIC_RETURN = 0;
    public static final int STRATEGY_AUTOMATIC_HOVER = 1;
    public static final int STRATEGY_AUTOMATIC_CHECK_DATALINK = 2;
    public static final int STRATEGY_AUTOMATIC_LANDING = 3;

    /**
     * 0x0d is this message's own control code, separate from the 0x0c used for battery
     * protection.
     */
    public static final int TXG_MSG_RC_PROTECT_CONTROL = 0x0d;
    public static final int TXG_MSG_REQUEST_RC_PROTECT_LENGTH = 0;
    public static final int TXG_MSG_SET_RC_PROTECT_LENGTH = 1;

    /**
     * Must fit in two bits. The default is automatic return, code 0.
     */
    public int strategy;

    public boolean isRequest;

    public MsgRCFSProtect(boolean isRequest)
    {
        strategy = STRATEGY_AUTOMATIC_RETURN;
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_RC_PROTECT_LENGTH);
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_RC_PROTECT_LENGTH);

            // strategy goes into the two lowest bits
            StringBuffer sb = new StringBuffer();
            sb.append("000000");
            // The binary digits are parsed as a decimal number and padded to two places. For
            // example, landing 3 gives 11 and hover 1 gives 01, so the full string for hover is
            // 00000001.
            sb.append(new DecimalFormat("00").format(Integer.parseInt(Integer.toBinaryString(strategy))));
            pack.data.putByte(CommonUtil.bitToByte(sb.toString()));
        }

        pack.control = TXG_MSG_RC_PROTECT_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {
        pack.data.resetIndex();
        byte rc_strategy = pack.data.getByte();
        byte[] array = CommonUtil.getBitArray(rc_strategy);
        CommonUtil.reverseByteArray(array);
        // Weights 1 and 2 on the first two reversed bits rebuild the code. For example, bits 1 and
        // 1 give 3, which is landing.
        strategy = array[0] + array[1] * 2;
    }

}
