/*
 * Checks the framing and field encodings of TXGLinkPacket and several messages without any
 * connection. The first test writes fifteen frames of five kinds back to back and parses them into
 * the same controls and payloads. It then checks unpacking and that a bad CRC loses only one
 * frame. The second test compares the packed payload bytes of bit-packed and scaled fields with
 * exact values and decodes hand-built packets.
 */
package com.nortetor.gcssdk.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetor.gcssdk.protocol.fileparameter.MsgBatVoltProtectV2;
import com.nortetor.gcssdk.protocol.fileparameter.MsgControllerRev;
import com.nortetor.gcssdk.protocol.fileparameter.MsgMoudleStatus;
import com.nortetor.gcssdk.protocol.fileparameter.MsgRCFSProtect;
import com.nortetor.gcssdk.protocol.fileparameter.MsgReturnHeight;
import com.nortetor.gcssdk.protocol.operationalorder.MsgConnection;
import com.nortetor.gcssdk.protocol.operationalorder.MsgHeartBeat;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.gcssdk.protocol.type.MAV_RESULT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Calls one parser for every index of the stream and collects each non-null result, one per
     * frame the parser completes.
     */
    private static List<TXGLinkPacket> parse(byte[] stream) {
        TXGLinkParser parser = new TXGLinkParser();
        List<TXGLinkPacket> out = new ArrayList<>();
        for (int i = 0; i < stream.length; i++) {
            TXGLinkPacket p = parser.txglinkParse(i, stream);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Copies the payload by index from its backing list, independent of how far the payload has
     * already been read.
     */
    private static byte[] payloadOf(TXGLinkPacket p) {
        byte[] b = new byte[p.data.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = p.data.payload.get(i);
        }
        return b;
    }

    @Test
    public void framesBackToBackComeOutWithTheirControlAndPayload() throws Exception {
        // the heartbeat frame carries the X.25 CRC 23 A7
        assertArrayEquals(new byte[]{(byte) 0xEB, (byte) 0x90, -1, -1, -1, -1, (byte) 0xC1, 1, -1,
                0x23, (byte) 0xA7, 0x51, 0x5A}, new MsgHeartBeat().pack().encodePacket());

        MsgReturnHeight height = new MsgReturnHeight(false);
        height.returnHeight = 50;
        MsgBatVoltProtectV2 volt = new MsgBatVoltProtectV2(false);
        MsgStatusMonitor status = new MsgStatusMonitor();
        status.batt_voltage = 24.26f;
        List<TXGLinkPacket> sent = new ArrayList<>();
        // Three rounds of five messages give fifteen frames in one stream, so one parser has to
        // carry its state across frame boundaries.
        for (int round = 0; round < 3; round++) {
            sent.add(new MsgConnection().pack());
            sent.add(height.pack());
            sent.add(volt.pack());
            sent.add(status.pack());
            sent.add(new MsgMoudleStatus().pack());
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (TXGLinkPacket p : sent) {
            stream.write(p.encodePacket());
        }
        List<TXGLinkPacket> received = parse(stream.toByteArray());
        // Equal counts show no frame was merged, split or skipped.
        assertEquals(sent.size(), received.size());
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.get(i).control, received.get(i).control);
            assertArrayEquals(payloadOf(sent.get(i)), payloadOf(received.get(i)));
        }

        // connect and heartbeat read back the one mode byte they send, and connect its six time fields
        TXGLinkPacket connect = new MsgConnection().pack();
        // The packet is passed to the constructor and to unpack; the date comparison takes payload
        // bytes 1 to 6, after the one mode byte.
        MsgConnection connectRead = new MsgConnection(connect);
        connectRead.unpack(connect);
        assertEquals(MsgConnection.DATA_MODE_ALL, connectRead.data_mode);
        assertArrayEquals(Arrays.copyOfRange(payloadOf(connect), 1, 7), connectRead.date);
        // Built with DATA_MODE_TEST so that reading DATA_MODE_ALL proves unpack overwrote the
        // field.
        MsgHeartBeat beatRead = new MsgHeartBeat(MsgHeartBeat.DATA_MODE_TEST);
        beatRead.unpack(new MsgHeartBeat().pack());
        assertEquals(MsgHeartBeat.DATA_MODE_ALL, beatRead.data_mode);

        // a corrupted CRC drops only its own frame
        byte[] bad = height.pack().encodePacket();
        // Flips the lowest bit of the first CRC byte, which sits four bytes from the end as in the
        // heartbeat frame above.
        bad[bad.length - 4] ^= 0x01;
        stream.reset();
        stream.write(bad);
        stream.write(volt.pack().encodePacket());
        received = parse(stream.toByteArray());
        // The parser resumes after the bad frame and still decodes the one that follows.
        assertEquals(1, received.size());
        assertEquals(MsgBatVoltProtectV2.TXG_MSG_BAT_VOLT_PROTECT_CONTROL, received.get(0).control);
    }

    /**
     * Builds a packet with a given control and raw payload, to feed unpack with bytes the test
     * chooses.
     */
    private static TXGLinkPacket packet(int control, int... bytes) {
        TXGLinkPacket p = new TXGLinkPacket(bytes.length);
        p.control = control;
        for (int b : bytes) {
            p.data.putByte((byte) b);
        }
        return p;
    }

    @Test
    public void packedAndScaledFieldsFollowTheirRules() {
        // battery protection: volts x100 little-endian, strategies in 3-bit fields (lv2 high)
        MsgBatVoltProtectV2 volt = new MsgBatVoltProtectV2(false);
        volt.lv_trigger_1 = 22.2;
        volt.lv_trigger_2 = 21.6;
        volt.lv1_strategy = 2;
        volt.lv2_strategy = 3;
        TXGLinkPacket p = volt.pack();
        // 22.2 x 100 = 2220 = 0x08AC, written low byte first as AC 08; 21.6 gives 2160 = 0x0870;
        // 0x1A is 011 010 in binary, lv2 strategy 3 above lv1 strategy 2.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x08, 0x70, 0x08, 0x1A}, payloadOf(p));
        MsgBatVoltProtectV2 read = new MsgBatVoltProtectV2(true);
        read.unpack(p);
        // Read back within 1e-9, so the x100 scaling loses nothing for these values.
        assertEquals(22.2, read.lv_trigger_1, 1e-9);
        assertEquals(21.6, read.lv_trigger_2, 1e-9);
        assertEquals(2, read.lv1_strategy);
        assertEquals(3, read.lv2_strategy);

        // channel reversal: roll is the lowest bit, ch8 the highest
        MsgControllerRev rev = new MsgControllerRev(false);
        rev.rolling = 1;
        rev.ch8 = 1;
        p = rev.pack();
        // 0x81 sets bit 0 for rolling and bit 7 for ch8.
        assertArrayEquals(new byte[]{(byte) 0x81}, payloadOf(p));
        MsgControllerRev revRead = new MsgControllerRev(true);
        // 0x06 sets bits 1 and 2, read back as pitch and throttle.
        revRead.unpack(packet(6, 0x06));
        assertEquals(0, revRead.rolling);
        assertEquals(1, revRead.pitch);
        assertEquals(1, revRead.throttle);
        assertEquals(0, revRead.ch8);

        // out-of-control strategy: the two lowest bits
        MsgRCFSProtect rc = new MsgRCFSProtect(false);
        rc.strategy = 3;
        assertArrayEquals(new byte[]{3}, payloadOf(rc.pack()));
        MsgRCFSProtect rcRead = new MsgRCFSProtect(true);
        // Only the two lowest bits of 0xFE count, 10 in binary, so the strategy reads 2.
        rcRead.unpack(packet(0x0d, 0xFE));
        assertEquals(2, rcRead.strategy);

        // module status: result GET, then one bit per ModuleType ordinal (bit 0 = FCU)
        MsgMoudleStatus.MoudleStatusResponse modules = new MsgMoudleStatus.MoudleStatusResponse();
        // 0x05 sets bits 0 and 2: FCU and GMU are 1, and Pro-IMU at bit 1 is 0.
        modules.unpack(packet(0x14, MAV_RESULT.MAV_RESULT_GET.ordinal(), 0x05, 0x00));
        assertEquals(Integer.valueOf(1), modules.statusMap.get("FCU"));
        assertEquals(Integer.valueOf(0), modules.statusMap.get("Pro-IMU"));
        assertEquals(Integer.valueOf(1), modules.statusMap.get("GMU"));
        MsgMoudleStatus.MoudleStatusResponse rejected = new MsgMoudleStatus.MoudleStatusResponse();
        rejected.unpack(packet(0x14, MAV_RESULT.MAV_RESULT_DENIED.ordinal(), 0x05, 0x00));
        // With DENIED as the result, no module bits are read into the map.
        assertTrue(rejected.statusMap.isEmpty());
    }
}
