package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgFccID extends TXGLinkMessage
{
    public static final int TXG_MSG_FCC_ID_CONTROL = 0x1D;
    public static final int TXG_MSG_REQUEST_FCC_ID_LENGTH = 0;

    public MsgFccID()
    {

    }

    @Override
    public TXGLinkPacket pack()
    {
        // With length 0, the control code alone carries the request.
        TXGLinkPacket pack = new TXGLinkPacket(TXG_MSG_REQUEST_FCC_ID_LENGTH);
        pack.control = TXG_MSG_FCC_ID_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

}
