/*
 * Asks for the stored electronic fence count with an empty-body request on control 50, and keeps
 * the count read from the reply's second byte for getTotalSize.
 */
package com.nortetor.gcssdk.protocol.caac;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;

public class MsgGetElectronicEenceSize extends TXGLinkMessage {

    private static final int REQUEST_LENGTH = 0;
    public static final int TXG_MSG_ELECTRONIC_EENCE_HEAD = 50;

    /**
     * Zero until unpack has run.
     */
    private int totalSize = 0;

    @Override
    public TXGLinkPacket pack() {
        // A zero-length body means the control value alone identifies this request.
        TXGLinkPacket packet = new TXGLinkPacket(REQUEST_LENGTH);
        packet.control = TXG_MSG_ELECTRONIC_EENCE_HEAD;
        return packet;
    }

    @Override
    public void unpack(TXGLinkPacket packet) {
        packet.data.resetIndex();
        // skip the leading byte
        packet.data.getByte();
        // The count is an unsigned byte, 0 to 255.
        totalSize = packet.data.getUnsignedByte();
    }

    public int getTotalSize() {
        return totalSize;
    }
}
