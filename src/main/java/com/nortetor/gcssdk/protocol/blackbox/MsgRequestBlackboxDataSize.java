/*
 * Builds the request with control 0xE4 for one file position. pack places the bytes that
 * CommonUtil.intToBytes gives for that position in a payload sized 4, and unpack reads nothing.
 */
package com.nortetor.gcssdk.protocol.blackbox;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.utils.CommonUtil;

/**
 * 请求吊挂某个文件的数据包数量
 */

public class MsgRequestBlackboxDataSize extends TXGLinkMessage {
    public static final int TXG_MSG_REQUEST_BLACKBOX_DATA_SIZE = 0xE4;
    /**
     * This public reply size is 4 + 4 + 1 = 9 bytes; unpack here does not check it.
     */
    public static final int TXG_MSG_REQUEST_BLACKBOX_DATA_SIZE_LENGTH = 4 + 4 + 1;
    private static final int REQUEST_LENGTH = 4;
    private int queryIndex = -1;
    public static final int MAX_PACKAGE_LENGTH = 128;


    public MsgRequestBlackboxDataSize(int position) {
        this.queryIndex = position;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {
    }

    @Override
    public TXGLinkPacket pack() {
        TXGLinkPacket packet = null;
        // A negative position makes pack return null, so callers must handle a null packet.
        if (queryIndex >= 0 && queryIndex <= Integer.MAX_VALUE) {
            packet = new TXGLinkPacket(REQUEST_LENGTH);
            byte[] indexByte = CommonUtil.intToBytes(queryIndex);
            for (int i = 0; i < indexByte.length; i++) {
                packet.data.putByte(indexByte[i]);
            }
            packet.control = TXG_MSG_REQUEST_BLACKBOX_DATA_SIZE;
        }
        return packet;
    }
}
