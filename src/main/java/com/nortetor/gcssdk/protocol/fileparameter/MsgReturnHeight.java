/*
 * Packs a read or a write of the route return height under control code 18. A request has no
 * payload, and a set carries returnHeight as one byte. Choose the mode in the constructor and
 * assign returnHeight before pack().
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgReturnHeight extends TXGLinkMessage {
    public final static int TXG_MSG_RETURN_HEIGHT_CONTROL = 18;
    public final static int TXG_MSG_REQUEST_RETURN_HEIGHT_LENGTH = 0;
    public final static int TXG_MSG_SET_RETURN_HEIGHT_LENGTH = 1;

    /**
     * 航线返航高，整数 ，单位 米
     */
    public int returnHeight;

    public boolean isRequest;

    public MsgReturnHeight(boolean isRequest) {
        super();
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        if (isRequest) {
            packet = new TXGLinkPacket(TXG_MSG_REQUEST_RETURN_HEIGHT_LENGTH);
        } else {
            packet = new TXGLinkPacket(TXG_MSG_SET_RETURN_HEIGHT_LENGTH);
            // Only the low 8 bits are sent, so heights of 0–255 m go out intact, while 300 would
            // arrive as 44.
            packet.data.putByte((byte) returnHeight);
        }
        packet.control = TXG_MSG_RETURN_HEIGHT_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
