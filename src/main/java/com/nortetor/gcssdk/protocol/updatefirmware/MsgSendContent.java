/*
 * Builds one firmware data chunk packet with control 0xD5: a two-byte chunk index followed by the
 * chunk bytes.
 */
package com.nortetor.gcssdk.protocol.updatefirmware;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

/**
 * Description:发送内容
 */

public class MsgSendContent extends TXGLinkMessage {

    public static final int TXG_MSG_SEND_CONTENT_CONTROL = 0xD5;

    public short contentIndex;  // 内容索引值
    public byte[] appContent;   // 代码数据内容
    public int contentLength;   // 代码数据内容长度

    @Override
    public TXGLinkPacket pack() {
        // Sized as 2 index bytes plus contentLength, so contentLength should equal appContent's
        // length; for example 256 bytes give a 258-byte payload.
        TXGLinkPacket packet = new TXGLinkPacket(2 + contentLength);
        packet.control = TXG_MSG_SEND_CONTENT_CONTROL;
        packet.data.putShort(contentIndex);
        packet.data.putByteArr(appContent);
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {

    }
}
