/*
 * Packs work speed reads and writes under control code 24, laid out like the spray width message.
 * A request is the single requestCode byte, and a set is workSpeed as one two-byte short.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgWorkSpeed extends TXGLinkMessage{
    public final static int TXG_MSG_WORK_SPEED_CONTROL = 24;
    public final static int TXG_MSG_REQUEST_WORK_SPEED_LENGTH = 1;
    public final static int TXG_MSG_SET_WORK_SPEED_LENGTH = 2;

    public byte requestCode = 1;//读取请求
    public int workSpeed;

    public boolean isRequest;

    public MsgWorkSpeed(boolean isRequest) {
        super();
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        if (isRequest){
            packet = new TXGLinkPacket(TXG_MSG_REQUEST_WORK_SPEED_LENGTH);
            packet.data.putByte(requestCode);
        }else{
            packet = new TXGLinkPacket(TXG_MSG_SET_WORK_SPEED_LENGTH);
            // The short cast keeps the low 16 bits; for example a workSpeed of 500 goes out as
            // 500, while 70000 would arrive as 4464.
            packet.data.putShort((short) workSpeed);
        }
        packet.control = TXG_MSG_WORK_SPEED_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }

}
