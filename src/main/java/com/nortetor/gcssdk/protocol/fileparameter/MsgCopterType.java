package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgCopterType extends TXGLinkMessage
{
    public static final int TXG_MSG_COPTER_TYPE_CONTROL = 0x02;
    public static final int TXG_MSG_REQUEST_COPTER_TYPE_LENGTH = 0;
    public static final int TXG_MSG_SET_COPTER_TYPE_LENGTH = 1;

    public int copterType;

    public boolean isRequest;

    public MsgCopterType(boolean isRequest)
    {
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_COPTER_TYPE_LENGTH);
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_COPTER_TYPE_LENGTH);
            // Only the low 8 bits of copterType survive the cast, so values from 0 to 255 arrive
            // unchanged.
            pack.data.putByte((byte) copterType);
        }

        pack.control = TXG_MSG_COPTER_TYPE_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }
}
