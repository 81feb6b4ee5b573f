/*
 * Builds the outgoing firmware-update packet announcing the program length: control 0xD4 with four
 * data bytes holding appLength as an int.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgAppAttr extends TXGLinkMessage {

    public static final int TXG_MSG_APP_ATTR_CONTROL = 0xD4;
    public static final int TXG_MSG_APP_ATTR_LENGTH = 4;

    public int appLength; // 程序代码长度

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = new TXGLinkPacket(TXG_MSG_APP_ATTR_LENGTH);
        packet.control = TXG_MSG_APP_ATTR_CONTROL;
        packet.data.putInt(appLength);
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
