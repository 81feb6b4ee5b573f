package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgOthorParams extends TXGLinkMessage
{
    public static final int TXG_MSG_OTHER_PARAMS_CONTROL = 0x1E;
    public static final int TXG_MSG_REQUEST_OTHER_PARAMS_LENGTH = 4;
    public static final int TXG_MSG_SET_OTHER_PARAMS_LENGTH = 16;

    public static final int PARAMS_TYPE_TURN_TYPE = 0x01;
    public static final int PARAMS_TYPE_FLOW_METER = 0x11;
    public static final int PARAMS_TYPE_CLEAR_TOTAL_METER = 0x12;

    public static final int TURN_TYPE_COORDINATE = 0x01;
    public static final int TURN_TYPE_SPOT = 0x02;

    public int paramsType;
    /**
     * Used only by set packs: one byte for the turn type, a short for the flow meter, and ignored
     * when clearing the total meter.
     */
    public int paramsContent;

    public boolean isRequest;

    public MsgOthorParams(int paramsType, boolean isRequest)
    {
        this.paramsType = paramsType;
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_OTHER_PARAMS_LENGTH);
            pack.data.putByte((byte) this.paramsType);
            pack.data.fillPayload();
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_OTHER_PARAMS_LENGTH);
            pack.data.putByte((byte) this.paramsType);
            if (this.paramsType == PARAMS_TYPE_TURN_TYPE)
            {
                pack.data.putByte((byte) paramsContent);
            }
            else if (this.paramsType == PARAMS_TYPE_FLOW_METER)
            {
                pack.data.putShort((short) paramsContent);
            }
            else if (this.paramsType == PARAMS_TYPE_CLEAR_TOTAL_METER)
            {
                // Clearing needs no caller value, so a fixed 0x01 is written. An unrecognised
                // paramsType writes only the type byte.
                pack.data.putByte((byte) 0x01);
            }
            // fillPayload runs after at most three written bytes, in a body declared as 16 bytes.
            pack.data.fillPayload();
        }
        pack.control = TXG_MSG_OTHER_PARAMS_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

}
