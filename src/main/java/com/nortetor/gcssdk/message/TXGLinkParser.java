/*
 * Rebuilds TXGLinkPacket frames from a byte stream, one byte per call. Between calls it keeps the
 * partly built packet, the RX_ID position and the parse state. Two start bytes in a row restart
 * the frame, and the bytes after them fill RX_ID, control, length and the payload. The two
 * checksum bytes are then compared with a checksum the packet computes over what it received. A
 * frame counts in stats and is returned only when both bytes match; a mismatch counts as a CRC
 * error and drops back.
 */
package com.nortetor.gcssdk.message;

import android.util.Log;

public class TXGLinkParser {
    /**
     * Cleared at the start of every call and set only when the second checksum byte matches; it
     * decides whether the call returns the packet.
     */
    private boolean msg_received;
    public TXGLinkStats stats;
    /**
     * A new object is created for each frame, so a packet already returned is not overwritten by
     * later bytes.
     */
    private TXGLinkPacket currentPacket;
    /**
     * Holds the slot, 0 to 3, in RX_ID for the next address byte.
     */
    private int rxIndex = 0;
    TXG_states state = TXG_states.TXGLINK_PARSE_STATE_UNINIT;

    enum TXG_states {
        TXGLINK_PARSE_STATE_UNINIT,
        TXGLINK_PARSE_STATE_IDLE,
        TXGLINK_PARSE_STATE_GOT_STX,
        TXGLINK_PARSE_STATE_GOT_RXID,
        TXGLINK_PARSE_STATE_GOT_CONTROL,
        TXGLINK_PARSE_STATE_GOT_LENGTH,
        TXGLINK_PARSE_STATE_GOT_DATA,
        TXGLINK_PARSE_STATE_GOT_CRC1,
        TXGLINK_PARSE_STATE_GOT_CRC2,
        TXGLINK_PARSE_STATE_GOT_END
    }

    public TXGLinkParser() {
        this.stats = new TXGLinkStats();
    }


    /**
     * Reads only buffer[index]; buffer[index - 1] is needed to spot the two-byte start marker, so
     * index must point at the newest byte.
     */
    public TXGLinkPacket txglinkParse(int index, byte[] buffer) {
        msg_received = false;

        // Masking gives 0 to 255, so the byte compares with the int marker and checksum values. At
        // index 0 there is no previous byte, so before stays 0 and the marker check cannot match.
        int c = buffer[index] & 0xFF;
        int before = 0;
        if (index > 0) {
            before = buffer[index - 1] & 0xFF;
        }

        // the two start bytes always restart parsing
        if (c == TXGLinkPacket.TXGLINK_STX[1] && before == TXGLinkPacket.TXGLINK_STX[0]) {
            state = TXG_states.TXGLINK_PARSE_STATE_IDLE;
            rxIndex = 0;
        }

        switch (state) {
            case TXGLINK_PARSE_STATE_UNINIT:
            // When reached through the marker check, c is the second start byte, so this call only
            // starts a fresh packet and the next byte goes to RX_ID[0].
            case TXGLINK_PARSE_STATE_IDLE:
                currentPacket = new TXGLinkPacket();
                state = TXG_states.TXGLINK_PARSE_STATE_GOT_STX;

                break;

            case TXGLINK_PARSE_STATE_GOT_STX:
                if (msg_received) {
                    state = TXG_states.TXGLINK_PARSE_STATE_IDLE;
                    msg_received = false;
                    break;
                }

                // rxIndex persists across calls; a new start marker resets it.
                currentPacket.RX_ID[rxIndex] = c;
                if (rxIndex == 3) {  // is it last one
                    state = TXG_states.TXGLINK_PARSE_STATE_GOT_RXID;
                    rxIndex = 0;
                } else {
                    rxIndex++;
                }

                break;

            case TXGLINK_PARSE_STATE_GOT_RXID:
                currentPacket.control = c;
                state = TXG_states.TXGLINK_PARSE_STATE_GOT_CONTROL;
                break;

            case TXGLINK_PARSE_STATE_GOT_CONTROL:
                // c is the payload length, 0 to 255; a zero skips payload collection, so the next
                // byte is treated as the first checksum byte.
                currentPacket.initPayload(c);
                if (currentPacket.length == 0) {
                    state = TXG_states.TXGLINK_PARSE_STATE_GOT_DATA;
                } else {
                    state = TXG_states.TXGLINK_PARSE_STATE_GOT_LENGTH;
                }
                break;

            case TXGLINK_PARSE_STATE_GOT_LENGTH:
                // Stays in this state until the payload holds length bytes.
                currentPacket.data.add((byte) c);
                if (currentPacket.payloadIsFilled()) {
                    state = TXG_states.TXGLINK_PARSE_STATE_GOT_DATA;
                }
                break;

            case TXGLINK_PARSE_STATE_GOT_DATA:
                // Computed once per frame, on the first checksum byte, over the start marker,
                // RX_ID, control, length and payload as received. The packet is fresh, so a new
                // CRC object is used, and the second checksum byte reuses this result.
                currentPacket.generateCRC();
                Integer messageCRC = currentPacket.crc.getLSB();
                if (c != messageCRC) {
                    msg_received = false;
                    state = TXG_states.TXGLINK_PARSE_STATE_IDLE;

                    // When the mismatching byte equals the first start byte, the state moves to
                    // GOT_STX and the checksum restarts. If the next byte is the second start
                    // byte, the marker check above moves to IDLE first.
                    if (c == TXGLinkPacket.TXGLINK_STX[0]) {
                        state = TXG_states.TXGLINK_PARSE_STATE_GOT_STX;
                        currentPacket.crc.start_checksum();
                    }
                    stats.crcError();
                    Log.d("TXGLINK", "crcError=" + currentPacket.control);
                    break;
                }

                state = TXG_states.TXGLINK_PARSE_STATE_GOT_CRC1;
                break;

            case TXGLINK_PARSE_STATE_GOT_CRC1:
                messageCRC = currentPacket.crc.getMSB();
                if (c != messageCRC) {
                    msg_received = false;
                    state = TXG_states.TXGLINK_PARSE_STATE_IDLE;
                    if (c == TXGLinkPacket.TXGLINK_STX[0]) {
                        state = TXG_states.TXGLINK_PARSE_STATE_GOT_STX;
                        currentPacket.crc.start_checksum();
                    }
                    stats.crcError();
                    Log.d("TXGLINK", "crcError=" + currentPacket.control);
                    break;
                }

                // The frame is complete here; the end marker bytes that follow are not checked,
                // and the next start marker restarts parsing.
                stats.newPacket(currentPacket);
                msg_received = true;
                state = TXG_states.TXGLINK_PARSE_STATE_IDLE;
                break;

            default:
                break;
        }

        // Returns null on every call except the one that reads a matching second checksum byte.
        if (msg_received) {
            return currentPacket;
        } else {
            return null;
        }
    }

}
