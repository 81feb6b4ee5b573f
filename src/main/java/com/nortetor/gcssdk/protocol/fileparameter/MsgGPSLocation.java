package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgGPSLocation extends TXGLinkMessage
{
    public static final int TXG_MSG_GPS_LOCATION_CONTROL = 0x03;
    public static final int TXG_MSG_REQUEST_GPS_LOCATION_LENGTH = 0;
    public static final int TXG_MSG_SET_GPS_LOCATION_LENGTH = 2;

    public int GPS_X;
    public int GPS_Y;

    public boolean isRequest;

    public MsgGPSLocation(boolean isRequest)
    {
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_GPS_LOCATION_LENGTH);
        }
        else
        {
            pack = new TXGLinkPacket(TXG_MSG_SET_GPS_LOCATION_LENGTH);
            // The byte casts keep only the low 8 bits of each int, so a value outside one byte's
            // range changes on the wire. Writing X then Y fills the 2-byte set body.
            pack.data.putByte((byte) GPS_X);
            pack.data.putByte((byte) GPS_Y);
        }
        pack.control = TXG_MSG_GPS_LOCATION_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

}
