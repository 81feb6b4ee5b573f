package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

public class MsgControllerRev extends TXGLinkMessage
{
    public static final int TXG_MSG_CONTROLLER_REV_CONTROL = 0x06;
    public static final int TXG_MSG_REQUEST_CONTROLLER_REV_LENGTH = 0;
    public static final int TXG_MSG_SET_CONTROLLER_REV_LENGTH = 1;

    /**
     * These selectors are used only by revController and are never written to the wire.
     */
    public static final int TYPE_ROLLING  = 100;
    public static final int TYPE_PITCH    = 101;
    public static final int TYPE_YAW      = 102;
    public static final int TYPE_THROTTLE = 103;
    public static final int TYPE_MODE     = 104;
    public static final int TYPE_RETURN_FLIGHT   = 105;
    public static final int TYPE_CH7      = 106;
    public static final int TYPE_CH8      = 107;

    /**
     * Each flag must stay 0 or 1. pack appends the int as decimal text, so any other value would
     * put extra characters into the bit string.
     */
    public int ch7;
    public int ch8;
    public int return_flight;
    public int mode;
    public int yaw;
    public int throttle;
    public int pitch;
    public int rolling;

    public boolean isRequest;

    public MsgControllerRev(boolean isRequest)
    {
        this.isRequest = isRequest;
    }

    /**
     * Flips the chosen flag: 1 becomes 0 and anything else becomes 1. An unknown revType leaves
     * every flag unchanged.
     */
    public void revController(int revType)
    {
        switch (revType)
        {
            case TYPE_ROLLING:
                this.rolling = this.rolling == 1 ? 0 : 1;
                break;
            case TYPE_PITCH:
                this.pitch = this.pitch == 1 ? 0 : 1;
                break;
            case TYPE_YAW:
                this.yaw = this.yaw == 1 ? 0 : 1;
                break;
            case TYPE_THROTTLE:
                this.throttle = this.throttle == 1 ? 0 : 1;
                break;
            case TYPE_MODE:
                this.mode = this.mode == 1 ? 0 : 1;
                break;
            case TYPE_RETURN_FLIGHT:
                this.return_flight = this.return_flight == 1 ? 0 : 1;
                break;
            case TYPE_CH7:
                this.ch7 = this.ch7 == 1 ? 0 : 1;
                break;
            case TYPE_CH8:
                this.ch8 = this.ch8 == 1 ? 0 : 1;
                break;

        }
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_CONTROLLER_REV_LENGTH);
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_CONTROLLER_REV_LENGTH);

            // bits from most to least significant: ch8 ... rolling
            StringBuffer sb = new StringBuffer();
            sb.append(ch8);
            sb.append(ch7);
            sb.append(return_flight);
            sb.append(mode);
            sb.append(yaw);
            sb.append(throttle);
            sb.append(pitch);
            sb.append(rolling);
            pack.data.putByte(CommonUtil.bitToByte(sb.toString()));
        }

        pack.control = TXG_MSG_CONTROLLER_REV_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {
        pack.data.resetIndex();
        byte revData = pack.data.getByte();
        byte[] array = CommonUtil.getBitArray(revData);
        CommonUtil.reverseByteArray(array);
        // The reversed array runs opposite to pack's append order. Index 0 is rolling and index 7
        // is ch8, with throttle before yaw, matching the low bits pack writes.
        rolling = array[0];
        pitch = array[1];
        throttle = array[2];
        yaw = array[3];
        mode = array[4];
        return_flight = array[5];
        ch7 = array[6];
        ch8 = array[7];
    }

}
