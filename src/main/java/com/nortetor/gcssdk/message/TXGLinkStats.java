/*
 * Counts accepted frames and checksum failures for the parser, and txglinkResetStats sets both to
 * zero.
 */
package com.nortetor.gcssdk.message;

public class TXGLinkStats {
    public int crcErrorCount;
    public int receivedPacketCount;

    /**
     * The packet is not read; only the count grows.
     */
    public void newPacket(TXGLinkPacket msg) {
        receivedPacketCount++;
    }

    public void crcError() {
        crcErrorCount++;
    }

    public void txglinkResetStats() {
        crcErrorCount = 0;
        receivedPacketCount = 0;
    }

}
