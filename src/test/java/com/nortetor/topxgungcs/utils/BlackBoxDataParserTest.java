package com.nortetor.topxgungcs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgAddOn3;
import com.nortetor.standin.FlightControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BlackBoxDataParser's rules on lines the stand-in flight controller recorded. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxDataParserTest {

    private static final List<Integer> TAGS = Arrays.asList(0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x4b, 0x4d);
    private static final List<Integer> LENGTHS = Arrays.asList(18, 16, 12, 18, 12, 8, 8, 20, 24);

    private final BlackBoxDataParser parser = BlackBoxDataParser.getsInstance();
    private final List<String> lines = lines(2);

    private static List<String> lines(int samples) {
        FlightControllerStandIn fc = new FlightControllerStandIn();
        fc.recordBlackBox(samples);
        return fc.blackBoxRecords().get(0).lines();
    }

    private List<Integer> types(String... record) {
        List<Integer> types = new ArrayList<>();
        for (BlackBoxDataParser.BlackBoxData data : parser.parser(new ArrayList<>(Arrays.asList(record)))) {
            types.add(data.type);
        }
        return types;
    }

    @Test
    public void everyLineGivesItsTaggedBlocksInOrder() {
        // the zero fill after the last block ends a line; the 0x4D block carries the sample number
        List<BlackBoxDataParser.BlackBoxData> all = parser.parser(new ArrayList<>(lines));
        assertEquals(2 * TAGS.size(), all.size());
        for (int i = 0; i < all.size(); i++) {
            assertEquals(TAGS.get(i % TAGS.size()).intValue(), all.get(i).type);
            assertEquals(LENGTHS.get(i % TAGS.size()).intValue(), all.get(i).bytes.length);
        }
        assertEquals(2, ((MsgAddOn3) all.get(all.size() - 1).toMessage()).nRecNo);
    }

    @Test
    public void framingAndBlockRules() {
        String line = lines.get(0);
        assertNull(parser.parser(new ArrayList<String>()));
        // start mark at the front, end mark at the very end, both lower case: else the line is skipped
        assertEquals(0, types(line.substring(4), line + "00", line.toUpperCase()).size());
        // a block with no payload ("4141") is skipped
        assertEquals(TAGS, types("7b7b4141" + line.substring(4)));
        // a block not closed by its tag ends the line; the blocks before it stay
        int close43 = 4 + 40 + 36 + 26;
        String broken = line.substring(0, close43) + "00" + line.substring(close43 + 2);
        assertEquals(TAGS.subList(0, 2), types(broken));
        // a last block cut short ends its line (0x41 stays); the next line is still read
        List<Integer> cut = new ArrayList<>(TAGS.subList(0, 1));
        cut.addAll(TAGS);
        assertEquals(cut, types("7b7b" + line.substring(4, 64) + "d8d8", lines.get(1)));
    }
}
