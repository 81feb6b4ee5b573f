/*
 * Builds the receiver type packet under control code 4. It is either an empty read request or a
 * one-byte set command carrying reciverType; choose the mode in the constructor and assign
 * reciverType before pack().
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgReciverType extends TXGLinkMessage{

    public final static int TXG_MSG_RECIVER_TYPE_CONTROL = 4;
    public final static int TXG_MSG_REQUEST_RECIVER_TYPE_LENGTH = 0;
    public final static int TXG_MSG_SET_RECIVER_TYPE_LENGTH = 1;

    public boolean isRequest ;
    public int reciverType ;

    public MsgReciverType(boolean isRequest) {
        super();

        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        if (isRequest){
           packet = new TXGLinkPacket(TXG_MSG_REQUEST_RECIVER_TYPE_LENGTH);
        }else{
            packet = new TXGLinkPacket(TXG_MSG_SET_RECIVER_TYPE_LENGTH);
            // Only the low 8 bits are sent, so values 0–255 go out unchanged; 256 would be sent as
            // 0.
            packet.data.putByte((byte) reciverType);
        }

        packet.control = TXG_MSG_RECIVER_TYPE_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
