/*
 * Holds one link frame and turns it into bytes in this order: the start marker, four RX_ID bytes,
 * the control byte, the length byte, the payload, two checksum bytes and the end marker. A sender
 * sets control, sizes the payload with the length constructor or initPayload, fills it, then calls
 * encodePacket. The parser fills the same fields one byte at a time and calls generateCRC to check
 * the checksum it received.
 */
package com.nortetor.gcssdk.message;

import java.io.Serializable;

public class TXGLinkPacket implements Serializable {

    public static final int[] TXGLINK_STX = {0xeb, 0x90};
    public static final int[] TXGLINK_END = {0x51, 0x5A};

    /**
     * These are the four address bytes, each sent as one byte; they stay at 255 unless a sender or
     * the parser overwrites them.
     */
    public int[] RX_ID = {255, 255, 255, 255};

    public int control;

    /**
     * This is the declared payload size; only its low byte is sent, so it must stay within 0 to
     * 255.
     */
    public int length;

    public TXGLinkPayload data;

    public CRC crc;

    public TXGLinkPacket() {
    }

    public TXGLinkPacket(int len) {
        this.length = len;
        this.data = new TXGLinkPayload(len);
    }

    public void initPayload(int len) {
        this.length = len;
        this.data = new TXGLinkPayload(len);
    }

    /**
     * Needs data to be set by the sized constructor or by initPayload first, otherwise data is
     * null.
     */
    public boolean payloadIsFilled() {
        return data.size() >= this.length;
    }

    /**
     * Feeds each header byte and then each payload byte into the checksum, in the same order
     * encodePacket writes them; the CRC object is created only on first use.
     */
    public void generateCRC() {
        if (crc == null) {
            this.crc = new CRC();
        }
        crc.update_checksum((byte) TXGLINK_STX[0]);
        crc.update_checksum((byte) TXGLINK_STX[1]);
        crc.update_checksum((byte) RX_ID[0]);
        crc.update_checksum((byte) RX_ID[1]);
        crc.update_checksum((byte) RX_ID[2]);
        crc.update_checksum((byte) RX_ID[3]);
        crc.update_checksum((byte) control);
        crc.update_checksum((byte) length);
        for (int i = 0, len = data.size(); i < len; i++) {
            crc.update_checksum(data.payload.get(i));
        }
    }

    public byte[] encodePacket() {

        // header (8) + CRC (2) + end marker (2)
        int buflen = this.length + 8 + 4;
        // For an 8-byte payload, buflen is 8 + 8 + 4 = 20. The copy loop writes data.size() bytes,
        // so the payload must hold exactly length bytes for every slot to line up.
        byte[] buffer = new byte[buflen];
        int i = 0;

        buffer[i++] = (byte) TXGLINK_STX[0];
        buffer[i++] = (byte) TXGLINK_STX[1];
        buffer[i++] = (byte) RX_ID[0];
        buffer[i++] = (byte) RX_ID[1];
        buffer[i++] = (byte) RX_ID[2];
        buffer[i++] = (byte) RX_ID[3];
        buffer[i++] = (byte) control;

        buffer[i++] = (byte) length;
        for (int j = 0, dataLen = data.size(); j < dataLen; j++) {
            buffer[i++] = data.payload.get(j);
        }

        // The checksum is computed after the header and payload are placed, then written getLSB
        // first and getMSB second, the same order the parser compares them.
        generateCRC();
        Integer messageCRC = crc.getLSB();
        buffer[i++] = (byte) messageCRC.intValue();
        messageCRC = crc.getMSB();
        buffer[i++] = (byte) messageCRC.intValue();

        buffer[i++] = (byte) TXGLINK_END[0];
        buffer[i++] = (byte) TXGLINK_END[1];

        return buffer;
    }
}
