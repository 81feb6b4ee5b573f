package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgControllerAdjust extends TXGLinkMessage
{
    public static final int TXG_MSG_CONTROLLER_ADJUST_CONTROL = 0x05;
    public static final int TXG_MSG_CONTROLLER_ADJUST_START = 0x03;
    public static final int TXG_MSG_CONTROLLER_ADJUST_END = 0x0c;
    public static final int TXG_MSG_CONTROLLER_ADJUST_LENGTH = 1;

    /**
     * Defaults to false, so an instance packed without setting this flag sends the end code 0x0c.
     */
    public boolean isStart;

    public MsgControllerAdjust()
    {

    }

    @Override
    public TXGLinkPacket pack()
    {
        // The body is one byte whichever branch runs.
        TXGLinkPacket pack = new TXGLinkPacket(TXG_MSG_CONTROLLER_ADJUST_LENGTH);

        if (isStart)
        {
            pack.data.putByte((byte) TXG_MSG_CONTROLLER_ADJUST_START);
        }
        else
        {
            pack.data.putByte((byte) TXG_MSG_CONTROLLER_ADJUST_END);
        }

        pack.control = TXG_MSG_CONTROLLER_ADJUST_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

}
