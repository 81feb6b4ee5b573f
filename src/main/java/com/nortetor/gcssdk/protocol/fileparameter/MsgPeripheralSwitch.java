package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgPeripheralSwitch extends TXGLinkMessage
{
    public static final int TXG_MSG_PERIPHERAL_SWITCH_CONTROL = 0x1B;
    public static final int TXG_MSG_REQUEST_PERIPHERAL_SWITCH_LENGTH = 2;
    public static final int TXG_MSG_SET_PERIPHERAL_SWITCH_LENGTH = 3;

    public static final int PERIPHERAL_TYPE_LIQUID_LEVEL_SENSOR = 0x01;
    public static final int PERIPHERAL_TYPE_INFRARED_FIXED_HEIGHT = 0x02;

    public int peripheralType;
    public boolean isOn;

    public byte requestCode;

    public boolean isRequest;

    /**
     * The defaults target the liquid level sensor with request code 0x01. isOn starts false, so a
     * set sent without changes turns the peripheral off.
     */
    public MsgPeripheralSwitch(boolean isRequest)
    {
        this.peripheralType = PERIPHERAL_TYPE_LIQUID_LEVEL_SENSOR;
        this.requestCode = 0x01;
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack()
    {
        TXGLinkPacket pack;
        if (isRequest)
        {
            pack = new TXGLinkPacket(TXG_MSG_REQUEST_PERIPHERAL_SWITCH_LENGTH);
            pack.data.putByte(requestCode);
            pack.data.putByte((byte) peripheralType);
        }
        else
        {
            // The set body order is state byte, type byte, then a fixed 0x00, three bytes in all.
            pack = new TXGLinkPacket(TXG_MSG_SET_PERIPHERAL_SWITCH_LENGTH);
            if (isOn)
            {
                pack.data.putByte((byte) 0x01);
            }
            else
            {
                pack.data.putByte((byte) 0x00);
            }

            pack.data.putByte((byte) peripheralType);
            pack.data.putByte((byte) 0x00);
        }
        pack.control = TXG_MSG_PERIPHERAL_SWITCH_CONTROL;
        return pack;
    }

    @Override
    public void unpack(TXGLinkPacket pack)
    {

    }

}
