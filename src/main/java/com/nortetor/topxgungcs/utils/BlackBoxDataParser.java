/*
 * Splits hex-text records into typed binary blocks and turns each block into a protocol message.
 * parser walks a list of records and keeps only those framed by the begin and end markers. It
 * strips the frame and hands the body to parseBlackBoxData, which cuts fixed-size blocks off the
 * front and calls itself on the rest. Each block becomes a BlackBoxData holding a type code and a
 * copy of its payload bytes, and its toMessage later builds the matching message object from those
 * bytes. Results collect in one list owned by the singleton, which each call to parser clears and
 * then returns.
 */
package com.nortetor.topxgungcs.utils;

import android.util.Log;

import com.nortetor.gcssdk.message.TXGLinkMessage;
import com.nortetor.gcssdk.message.TXGLinkPacket;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn1;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn2;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgControllerData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgGPSData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgIMUData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgOtherData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPWMData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSensorData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgSparyPointData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgWayPointData;
import com.nortetor.gcssdk.utils.CommonUtil;

import java.util.ArrayList;

/**
 * Blackbox data analysis process
 * 
 */
public class BlackBoxDataParser {

    /**
     * Created eagerly at class load. The parser has no locking, and its result list is shared by
     * every caller of this instance.
     */
    private static BlackBoxDataParser sInstance = new BlackBoxDataParser();

    private ArrayList<String> lstBlackBoxDatas = new ArrayList<>();
    /**
     * Filled by parseBlackBoxData. parser clears it at the start of each call and returns this
     * same object, so a list returned earlier is emptied and refilled by the next call.
     */
    private ArrayList<BlackBoxData> lstAllDatas = new ArrayList<>();

    public static final String TEST = "7b7b41960061026a04310057ff210443ffd9ffe0004142fffb56dc0101e5030f132dffc9462b014243002c7a098503080722001a0043441092040f1334ffc9460d02440116000403ff4445c200c800500c00000000000045460002fc00649c646446472b24312e00000000474d010080f43b43806cfd9e3083c8019ccd203b9866ffffffff4d0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000053ded8d8";

    /**
     * A record counts only when it starts with BEGIN_SYMBOL at index 0 and its last END_SYMBOL
     * ends exactly at the end of the string. Each marker is four hex characters, which is two
     * bytes.
     */
    private static final String BEGIN_SYMBOL = "7b7b";
    private static final String END_SYMBOL = "d8d8";


    /**
     * Each block type pairs a two-character hex tag with its payload size in bytes. In a record, a
     * block is the tag, then the payload as hex, then the tag again, so it spans (LENGTH + 2) * 2
     * characters. For 0x48 that is (4 + 2) * 2 = 12 characters: 2 for the leading tag, 8 for the
     * payload and 2 for the trailing tag.
     */
    private static final String X41_SYMBOL = "41";
    private static final int X41_LENGTH = 18;
    private static final String X42_SYMBOL = "42";
    private static final int X42_LENGTH = 16;
    private static final String X43_SYMBOL = "43";
    private static final int X43_LENGTH = 12;
    private static final String X44_SYMBOL = "44";
    private static final int X44_LENGTH = 18;
    private static final String X45_SYMBOL = "45";
    private static final int X45_LENGTH = 12;
    private static final String X46_SYMBOL = "46";
    private static final int X46_LENGTH = 8;
    private static final String X47_SYMBOL = "47";
    private static final int X47_LENGTH = 8;
    private static final String X48_SYMBOL = "48";
    private static final int X48_LENGTH = 4;
    private static final String X49_SYMBOL = "49";
    /**
     * With 21 payload bytes the block spans (21 + 2) * 2 = 46 characters.
     */
    private static final int X49_LENGTH = 21;
    private static final String X4A_SYMBOL = "4a";
    private static final int X4A_LENGTH = 20;
    private static final String X4B_SYMBOL = "4b";
    private static final int X4B_LENGTH = 20;
    private static final String X4C_SYMBOL = "4c";
    private static final int X4C_LENGTH = 20;
    private static final String X4D_SYMBOL = "4d";
    private static final int X4D_LENGTH = 24;


    /**
     * One parsed block: its type code, the payload size it was cut with, and its own copy of the
     * payload bytes. As a non-static inner class, each instance is created through a parser
     * instance and keeps a reference to it.
     */
    public class BlackBoxData {

        public int type = 0;
        public int length = 0;
        public byte[] bytes = null;

        /**
         * Copies the first length bytes of the given array into a new array, so later changes to
         * the caller's array do not reach this block. An array shorter than length makes
         * System.arraycopy throw.
         */
        public BlackBoxData(int type, int length, byte[] bytes) {
            this.type = type;
            this.length = length;
            this.bytes = new byte[length];
            System.arraycopy(bytes, 0, this.bytes, 0, length);
        }

        /**
         * Picks the packet size and message class from type, writes the stored bytes into the
         * packet's data, and lets the message unpack itself from that packet. The packet size
         * comes from the same LENGTH constant the parser used to cut the block, so for parsed
         * blocks it equals bytes.length.
         */
        public TXGLinkMessage toMessage() {
            TXGLinkMessage msg = null;
            TXGLinkPacket packet = null;
            switch (type) {
                case 0x41:
                    packet = new TXGLinkPacket(X41_LENGTH);
                    msg = new MsgSensorData();
                    break;
                case 0x42:
                    packet = new TXGLinkPacket(X42_LENGTH);
                    msg = new MsgPose();
                    break;
                case 0x43:
                    packet = new TXGLinkPacket(X43_LENGTH);
                    msg = new MsgStatusMonitor();
                    break;
                case 0x44:
                    packet = new TXGLinkPacket(X44_LENGTH);
                    msg = new MsgGPSData();
                    break;
                case 0x45:
                    packet = new TXGLinkPacket(X45_LENGTH);
                    msg = new MsgIMUData();
                    break;
                case 0x46:
                    packet = new TXGLinkPacket(X46_LENGTH);
                    msg = new MsgControllerData();
                    break;
                case 0x47:
                    packet = new TXGLinkPacket(X47_LENGTH);
                    msg = new MsgPWMData();
                    break;
                case 0x48:
                    packet = new TXGLinkPacket(X48_LENGTH);
                    msg = new MsgOtherData();
                    break;
                case 0x49:
                    packet = new TXGLinkPacket(X49_LENGTH);
                    msg = new MsgWayPointData();
                    break;
                case 0x4a:
                    packet = new TXGLinkPacket(X4A_LENGTH);
                    msg = new MsgSparyPointData();
                    break;
                case 0x4b:
                    packet = new TXGLinkPacket(X4B_LENGTH);
                    msg = new MsgAddOn1();
                    break;
                case 0x4c:
                    packet = new TXGLinkPacket(X4C_LENGTH);
                    msg = new MsgAddOn2();
                    break;
                case 0x4d:
                    packet = new TXGLinkPacket(X4D_LENGTH);
                    msg = new MsgAddOn3();
                    break;
                // Any type outside 0x41 to 0x4d yields null instead of an exception, so callers
                // must check the result before use.
                default:
                    Log.w("BLACKBOX", "Unknow type, convert to message failed.");
                    return null;
            }

            // The payload must be in the packet before unpack reads it, so these two steps cannot
            // swap.
            packet.data.putByteArr(bytes);
            msg.unpack(packet);

            return msg;
        }
    }














    private BlackBoxDataParser() {

    }

    /**
     * Returns the one eagerly built parser. The constructor is private, so this is the only way to
     * reach it.
     */
    public static BlackBoxDataParser getsInstance() {
        return sInstance;
    }

    /**
     * Each record that passes the framing check has its inner body passed to parseBlackBoxData,
     * which appends to lstAllDatas. Records that fail the check are skipped without notice.
     * Returns null for a null or empty list, and otherwise the shared lstAllDatas, which is empty
     * if no block was parsed.
     */
    public ArrayList<BlackBoxData> parser(ArrayList<String> lstRecord) {
        if (lstRecord == null || lstRecord.isEmpty()) {
            return null;
        }

        // Cleared once per call, not once per record, so the blocks of every record in this call
        // end up in one list in record order.
        lstAllDatas.clear();

        for (int i = 0; i < lstRecord.size(); i++) {
            String value = lstRecord.get(i);
            // indexOf must return 0, so any text before the marker rejects the record. A
            // lastIndexOf equal to the length minus 4 means the string ends with the end marker. A
            // record of just 7b7bd8d8 passes with an empty body and yields no blocks. A record
            // without d8d8 gives -1 and fails.
            int posBegin = value.indexOf(BEGIN_SYMBOL);
            int posEnd = value.lastIndexOf(END_SYMBOL);
            if (posBegin == 0 && value.length() - END_SYMBOL.length() == posEnd) {
                // The prefix is removed first and then the suffix, leaving only the sequence of
                // blocks.
                value = value.substring(BEGIN_SYMBOL.length(), value.length());
                value = value.substring(0, value.length() - END_SYMBOL.length());
                try {
                    parseBlackBoxData(value);
                } catch (StringIndexOutOfBoundsException e) {
                    // A last block shorter than its payload length ends this record; the blocks
                    // before it are kept.
                }
            }
        }

        return lstAllDatas;
    }

    /**
     * Reads the two-character tag at the front and cuts one block of that type's fixed size. It
     * adds the block to lstAllDatas and calls itself on what follows, so it uses one recursion
     * level per block. An unknown tag ends the walk silently and drops the rest of the body. If
     * the remaining text is shorter than the cut, substring throws
     * StringIndexOutOfBoundsException, which parser catches. A one-character remainder throws the
     * same way at the tag read.
     */
    private void parseBlackBoxData(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        // lstValue holds the unread text. Each branch either shortens it and recurses or returns.
        String lstValue = value;
        String begin = value.substring(0, 2);
        // The tag match ignores case. The trailing-tag checks below use endsWith, which compares
        // characters exactly.
        if (begin.compareToIgnoreCase(X41_SYMBOL) == 0) {
            int rawLength = X41_LENGTH;
            // (18 + 2) * 2 = 40 characters: 2 for the leading tag, 36 for the 18 payload bytes and
            // 2 for the trailing tag.
            int length = (rawLength + X41_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            // The block is accepted only when the character pair right after the payload repeats
            // the tag.
            if (subValue.endsWith(X41_SYMBOL)) {
                // Drops the leading tag, then the trailing one, leaving 36 hex characters that
                // hexStringToByte turns into 18 bytes.
                subValue = subValue.substring(X41_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X41_SYMBOL.length()));
                // The int type code equals the tag read as hex, which is the value toMessage
                // switches on.
                BlackBoxData parseData = new BlackBoxData(0x41, X41_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                // Moves past the whole 40-character block, both tags included.
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                // When the trailing tag is missing, the code tests whether the text starts with
                // the tag written twice, such as 4141. If so, it skips those four characters
                // without adding a block. Any other text ends the walk for this record.
                int tmpLength = X41_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X41_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    // Returning here discards the rest of the body, even if later blocks would
                    // have parsed.
                    return;
                }
            }
            // Recurses on the remaining text. An empty remainder stops at the check at the top.
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X42_SYMBOL) == 0) {
            int rawLength = X42_LENGTH;
            // (16 + 2) * 2 = 36 characters, 32 of them for the 16-byte payload, with the same
            // cut-and-check steps as the 0x41 branch.
            int length = (rawLength + X42_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X42_SYMBOL)) {
                subValue = subValue.substring(X42_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X42_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x42, X42_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X42_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X42_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X43_SYMBOL) == 0) {
            int rawLength = X43_LENGTH;
            // (12 + 2) * 2 = 28 characters, with 24 hex characters for the 12-byte payload.
            int length = (rawLength + X43_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X43_SYMBOL)) {
                subValue = subValue.substring(X43_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X43_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x43, X43_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X43_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X43_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X44_SYMBOL) == 0) {
            int rawLength = X44_LENGTH;
            // Same size as 0x41: (18 + 2) * 2 = 40 characters.
            int length = (rawLength + X44_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X44_SYMBOL)) {
                subValue = subValue.substring(X44_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X44_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x44, X44_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X44_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X44_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X45_SYMBOL) == 0) {
            int rawLength = X45_LENGTH;
            // (12 + 2) * 2 = 28 characters, the same size as a 0x43 block.
            int length = (rawLength + X45_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X45_SYMBOL)) {
                subValue = subValue.substring(X45_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X45_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x45, X45_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X45_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X45_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X46_SYMBOL) == 0) {
            int rawLength = X46_LENGTH;
            // (8 + 2) * 2 = 20 characters, with 16 hex characters for the 8-byte payload.
            int length = (rawLength + X46_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X46_SYMBOL)) {
                subValue = subValue.substring(X46_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X46_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x46, X46_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X46_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X46_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X47_SYMBOL) == 0) {
            int rawLength = X47_LENGTH;
            // (8 + 2) * 2 = 20 characters, the same size as a 0x46 block.
            int length = (rawLength + X47_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X47_SYMBOL)) {
                subValue = subValue.substring(X47_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X47_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x47, X47_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X47_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X47_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X48_SYMBOL) == 0) {
            int rawLength = X48_LENGTH;
            // (4 + 2) * 2 = 12 characters, the shortest block, with 8 hex characters of payload.
            int length = (rawLength + X48_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X48_SYMBOL)) {
                subValue = subValue.substring(X48_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X48_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x48, X48_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X48_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X48_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X49_SYMBOL) == 0) {
            int rawLength = X49_LENGTH;
            // (21 + 2) * 2 = 46 characters, with 42 hex characters for the 21-byte payload.
            int length = (rawLength + X49_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X49_SYMBOL)) {
                subValue = subValue.substring(X49_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X49_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x49, X49_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X49_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X49_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X4A_SYMBOL) == 0) {
            int rawLength = X4A_LENGTH;
            // (20 + 2) * 2 = 44 characters, with 40 hex characters for the 20-byte payload.
            int length = (rawLength + X4A_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X4A_SYMBOL)) {
                subValue = subValue.substring(X4A_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X4A_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x4a, X4A_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X4A_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X4A_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X4B_SYMBOL) == 0) {
            int rawLength = X4B_LENGTH;
            // (20 + 2) * 2 = 44 characters, the same size as a 0x4a block.
            int length = (rawLength + X4B_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X4B_SYMBOL)) {
                subValue = subValue.substring(X4B_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X4B_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x4b, X4B_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X4B_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X4B_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X4C_SYMBOL) == 0) {
            int rawLength = X4C_LENGTH;
            // (20 + 2) * 2 = 44 characters, the same size as 0x4a and 0x4b blocks.
            int length = (rawLength + X4C_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X4C_SYMBOL)) {
                subValue = subValue.substring(X4C_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X4C_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x4c, X4C_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X4C_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X4C_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        } else if (begin.compareToIgnoreCase(X4D_SYMBOL) == 0) {
            int rawLength = X4D_LENGTH;
            // (24 + 2) * 2 = 52 characters, the longest block, with 48 hex characters for the
            // 24-byte payload.
            int length = (rawLength + X4D_SYMBOL.length()) * 2;
            String subValue = lstValue.substring(0, length);
            if (subValue.endsWith(X4D_SYMBOL)) {
                subValue = subValue.substring(X4D_SYMBOL.length(), subValue.length());
                byte[] parseBytes = CommonUtil.hexStringToByte(subValue.substring(0, subValue.length() - X4D_SYMBOL.length()));
                BlackBoxData parseData = new BlackBoxData(0x4d, X4D_LENGTH, parseBytes);
                lstAllDatas.add(parseData);
                lstValue = lstValue.substring(length, lstValue.length());
            } else {
                int tmpLength = X4D_SYMBOL.length() * 2;
                String tmpValue = lstValue.substring(0, tmpLength);
                if (tmpValue.endsWith(X4D_SYMBOL)) {
                    lstValue = lstValue.substring(tmpLength, lstValue.length());
                } else {
                    return;
                }
            }
            parseBlackBoxData(lstValue);
        }
    }


}
