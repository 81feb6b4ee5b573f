/*
 * Builds the request with control 0xE3 for one index position. pack writes the intToBytes bytes of
 * that position into a payload sized 5, then calls fillPayload. It returns null for a negative
 * position, and unpack reads nothing.
 */
package com.nortetor.gcssdk.protocol.blackbox;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

/**
 * 吊挂接收某个索引的数据内容
 */

public class MsgRequestBlackboxIndexContent extends TXGLinkMessage {
    public static final int TXG_MSG_REQUEST_BLACKBOX_INDEX_CONTENT = 0xE3;
    /**
     * This public reply size is 97 + 4 + 4 = 105 bytes; unpack here does not check it.
     */
    public static final int TXG_MSG_REQUEST_BLACKBOX_INDEX_CONTENT_LENGTH = 97 + 4 + 4;
    private static final int REQUEST_LENGTH = 5;
    private int queryIndex = -1;

    /**
     * @param position 提取内容的index位置
     */
    public MsgRequestBlackboxIndexContent(int position) {
        this.queryIndex = position;

    }

    @Override
    public void unpack(TXGLinkPacket packet) {
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = null;
        if (queryIndex >= 0 && queryIndex <= Integer.MAX_VALUE) {
            packet = new TXGLinkPacket(REQUEST_LENGTH);
            byte[] indexByte = CommonUtil.intToBytes(queryIndex);
            for (int i = 0; i < indexByte.length; i++) {
                packet.data.putByte(indexByte[i]);
            }
            // Runs after the index bytes are written and before control is set, on a payload
            // declared as 5 bytes.
            packet.data.fillPayload();
            packet.control = TXG_MSG_REQUEST_BLACKBOX_INDEX_CONTENT;
        }

        return packet;
    }
}
