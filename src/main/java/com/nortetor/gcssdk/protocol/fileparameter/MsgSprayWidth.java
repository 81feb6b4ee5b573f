/*
 * Packs spray width reads and writes under control code 23. A request sends only requestCode, and
 * a set sends sprayWidth as a two-byte short with no code byte in front, so the two forms differ
 * in both length and layout.
 */
package com.nortetor.gcssdk.protocol.fileparameter;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgSprayWidth extends TXGLinkMessage{

    public final static int TXG_MSG_SPRAY_WIDTH_CONTROL = 23;//喷幅参数设置
    public final static int TXG_MSG_REQUEST_SPRAY_WIDTH_LENGTH = 1;
    public final static int TXG_MSG_SET_SPRAY_WIDTH_LENGTH = 2;

    public byte requestCode = 1;//读取请求
    public int sprayWidth;

    public boolean isRequest;

    public MsgSprayWidth(boolean isRequest) {
        super();
        this.isRequest = isRequest;
    }

    @Override
    public TXGLinkPacket pack() {

        TXGLinkPacket packet;
        if (isRequest){
            packet = new TXGLinkPacket(TXG_MSG_REQUEST_SPRAY_WIDTH_LENGTH);
            packet.data.putByte(requestCode);
        }else{
            packet = new TXGLinkPacket(TXG_MSG_SET_SPRAY_WIDTH_LENGTH);
            // Narrowing to short keeps the low 16 bits, so widths up to 32767 go out unchanged.
            packet.data.putShort((short) sprayWidth);
        }
        packet.control = TXG_MSG_SPRAY_WIDTH_CONTROL;

        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
