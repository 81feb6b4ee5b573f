/*
 * Requests one 128-byte block and reads that block from the reply. The constructor turns packIndex
 * and position into byte arrays with CommonUtil.intToBytes, and pack sends them as 8 bytes under
 * control 0xE5. unpack accepts only a 132-byte payload: 4 bytes of package number, then the block.
 */
package com.nortetor.gcssdk.protocol.blackbox;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.message.TXGLinkPayload;
import com.nortetor.gcssdk.utils.CommonUtil;

/**
 * 请求吊舱某个文件的某个包全部数据的数据内容
 */

public class MsgRequestBlackboxDataContent extends TXGLinkMessage {
    public static final int TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT = 0xE5;
    /**
     * This is 4 package-number bytes plus 128 data bytes; a reply of any other size leaves
     * dataBytes unchanged.
     */
    public static final int TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT_LENGTH = 4 + 128;
    private static final int REQUEST_LENGTH = 8;
    private static final int DATA_PACKAGE_LENGTH = 128;
    private byte[] queryIndex = null;
    private byte[] packageNo = null;

    /**
     * Null until a 132-byte reply has been unpacked.
     */
    private byte[] dataBytes = null;


    public MsgRequestBlackboxDataContent(int position, int packIndex) {
        this.queryIndex = CommonUtil.intToBytes(position);
        this.packageNo = CommonUtil.intToBytes(packIndex);

    }

    @Override
    public void unpack(TXGLinkPacket packet) {
        TXGLinkPayload payload = packet.data;

        if (payload != null) {
            if (payload.size() == TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT_LENGTH) {
                // Called before the reads, so the first four getByte results are the package
                // number and the next 128 are the block.
                payload.resetIndex();
                byte[] packageNoBuffer = new byte[4];
                for (int i = 0; i < 4; i++) {
                    packageNoBuffer[i] = payload.getByte();
                }

                dataBytes = new byte[DATA_PACKAGE_LENGTH];
                for (int i = 0; i < DATA_PACKAGE_LENGTH; i++) {
                    dataBytes[i] = payload.getByte();
                }
            }
        }
    }

    @Override
    public TXGLinkPacket pack() {
        // package number followed by file index
        TXGLinkPacket packet = new TXGLinkPacket(REQUEST_LENGTH);
        // Only the first four bytes of each intToBytes array are sent, with packIndex before
        // position, filling REQUEST_LENGTH of 8.
        for (int i = 0; i < 4; i++) {
            packet.data.putByte(packageNo[i]);
        }
        for (int i = 0; i < 4; i++) {
            packet.data.putByte(queryIndex[i]);
        }
        packet.control = TXG_MSG_REQUEST_BLACKBOX_DATA_CONTENT;
        return packet;
    }
}
