/*
 * Packs spray pump speed reads and writes under control code 25. requestType chooses the current
 * or the minimum spray speed and is the first byte in both modes. A set command appends
 * speedPrecent, which is why the set length is 2 and the request length 1.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgSprayPump extends TXGLinkMessage {
    public final static int TXG_MSG_SPRAY_PUMP_CONTROL = 25;
    public final static int TXG_MSG_REQUEST_SPRAY_PUMP_LENGTH = 1;
    public final static int TXG_MSG_SET_SPRAY_PUMP_LENGTH = 2;

    public final static int SPRAY_SPEED_REQUEST = 1;//当前喷洒速度（%）
    public final static int MIN_SPRAY_SPEED_REQUEST = 2;//最小喷洒速度（%）

    public final static int SPRAY_SPEED_SETTING_START = 1;
    public final static int SPRAY_SPEED_SETTING_END = 17;
    public final static int MIN_SPRAY_SPEED_SETTING_START = 2;
    public final static int MIN_SPRAY_SPEED_SETTING_END = 18;

    public int speedPrecent;
    /**
     * Defaults to the current spray speed, so a caller that wants the minimum speed must assign
     * MIN_SPRAY_SPEED_REQUEST before pack().
     */
    public int requestType = SPRAY_SPEED_REQUEST;
    public boolean isRequest;

    public MsgSprayPump(boolean isRequest) {
        super();

        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        if (isRequest) {
            packet = new TXGLinkPacket(TXG_MSG_REQUEST_SPRAY_PUMP_LENGTH);
            packet.data.putByte((byte) requestType);
        } else {
            packet = new TXGLinkPacket(TXG_MSG_SET_SPRAY_PUMP_LENGTH);
            packet.data.putByte((byte) requestType);
            // Example: setting the minimum speed to 30% with requestType 2 sends the bytes 2, 30.
            packet.data.putByte((byte) speedPrecent);
        }

        packet.control = TXG_MSG_SPRAY_PUMP_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
