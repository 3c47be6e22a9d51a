package com.velnotor.meme;

import static com.velnotor.meme.PhoneHost.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on: what a frame means, how records are put together and scored,
 * and what the library keeps of the licence check.
 */
@RunWith(MemeTestRunner.class)
public class RulesTest {

    @Before
    public void defaultAverage() {
        MemeState.setStdDataAverage(null);
    }

    /**
     * Payload values are cut to bytes and zero-padded to 17. They are then framed with the key and
     * checksum, so MemePacket reads them as it would a frame from the eyewear.
     */
    static MemePacket packet(int opcode, int... payload) {
        return new MemePacket(EyewearStandIn.frame(opcode, payload(payload)));
    }

    static int eventCode(int... payload) {
        return packet(0x0F, payload).toResponse().getEventCode();
    }

    /** The record with frame byte {@code index} of packet {@code packet} (0..3) changed. */
    static byte[][] with(int packet, int index, int value) {
        // Each packet is cloned so that STANDARD_RECORD, which other tests share, stays unchanged.
        byte[][] record = new byte[4][];
        for (int i = 0; i < 4; i++) {
            record[i] = MemeLibTest.STANDARD_RECORD[i].clone();
        }
        // The index counts frame bytes, and frame byte 2 is payload byte 0. So with(3, 18, 0)
        // clears payload byte 16, the last one, of the fourth packet.
        record[packet][index - 2] = (byte) value;
        return record;
    }

    static MemeStandardData parse(MemeDataDecoder.StandardDataParser parser, LinkedList<MemeStandardData> history,
                                  byte[][] record, String firmware) {
        // Packets go in as 0x10..0x13 in order, which standardPacketsCountOnlyInOrder shows the
        // parser needs.
        for (int i = 0; i < 4; i++) {
            parser.addPacket(new MemePacket(EyewearStandIn.frame(0x10 + i, record[i])));
        }
        assertTrue(parser.hasAllPackets());
        return parser.parseStandard(history, firmware);
    }

    @Test
    public void responsesCarryTheEventCodesThatModeTrackingReads() {
        // Replies to 0x20 are coded by mode and start flag: mode 3 starting gives 1, mode 7
        // starting gives 2, and the two stops give 3 and 4.
        assertEquals(1, eventCode(0, 0x20, 3, 1));
        assertEquals(2, eventCode(0, 0x20, 7, 1));
        assertEquals(3, eventCode(0, 0x20, 3, 0));
        assertEquals(4, eventCode(0, 0x20, 7, 0));
        // For 0x25 the third payload byte picks the code: 1 gives 48, 0 gives 49. An unknown
        // command such as 0x7E gives 0.
        assertEquals(48, eventCode(0, 0x25, 0, 0, 1));
        assertEquals(49, eventCode(0, 0x25, 0, 0, 0));
        assertEquals(20, eventCode(0, 0x38));
        assertEquals(0, eventCode(0, 0x7E));
        // A mode report 0x03 is coded by its first payload byte, the mode: 5, 3, 7 and 8 give 10,
        // 11, 12 and 13.
        assertEquals(11, packet(0x03, 3).toResponse().getEventCode());
        assertEquals(12, packet(0x03, 7).toResponse().getEventCode());
        assertEquals(13, packet(0x03, 8).toResponse().getEventCode());
        assertEquals(10, packet(0x03, 5).toResponse().getEventCode());

        MemePacket refused = packet(0x0F, 0xFF, 0x38);
        assertTrue(refused.isErrorResp());
        assertFalse(refused.toResponse().getCommandResult());
        // A standard-data frame is no response, so toResponse gives null.
        assertNull(packet(0x10).toResponse());
    }

    @Test
    public void aFrameWithABadChecksumIsTold() {
        byte[] frame = EyewearStandIn.frame(0x01, payload(0x45, 0x01, 9, 0, 1));
        assertTrue(new MemePacket(frame).isChecksumValid());
        // Changing a byte after framing leaves the checksum in byte 19 stale.
        frame[9]++;
        assertFalse(new MemePacket(frame).isChecksumValid());
    }

    @Test
    public void standardPacketsCountOnlyInOrder() {
        MemeDataDecoder.StandardDataParser parser = new MemeDataDecoder.StandardDataParser();
        // 0x11..0x13 without a 0x10 first don't complete a record. A 0x10 arriving mid-record is
        // expected to keep the sequence after it incomplete.
        parser.addPacket(packet(0x11));
        parser.addPacket(packet(0x12));
        parser.addPacket(packet(0x13));
        assertFalse(parser.hasAllPackets());
        parser.addPacket(packet(0x10));
        parser.addPacket(packet(0x11));
        parser.addPacket(packet(0x10));
        parser.addPacket(packet(0x12));
        parser.addPacket(packet(0x13));
        assertFalse(parser.hasAllPackets());
    }

    @Test
    public void focusNeedsAStillFittingWearer() {
        MemeDataDecoder.StandardDataParser parser = new MemeDataDecoder.StandardDataParser();
        LinkedList<MemeStandardData> history = new LinkedList<>();
        assertEquals(MemeFocusResult.MEME_FCS_LEVEL_2, parse(parser, history, MemeLibTest.STANDARD_RECORD, "1.0.9").getFocus());
        // without noise the longest interval stays 1000 against 300: one level more
        assertEquals(MemeFocusResult.MEME_FCS_LEVEL_3, parse(parser, history, with(3, 18, 0), "1.0.9").getFocus());
        // a record that doesn't fit takes the previous record's focus, once
        byte[][] unfit = with(0, 2, 0xA1);
        assertEquals(MemeFocusResult.MEME_FCS_LEVEL_3, parse(parser, history, unfit, "1.0.9").getFocus());
        assertEquals(MemeFocusResult.MEME_FCS_NO_DATA, parse(parser, history, unfit, "1.0.9").getFocus());
        // six steps or more: no focus
        assertEquals(MemeFocusResult.MEME_FCS_NO_DATA, parse(parser, history, with(1, 2, 6), "1.0.9").getFocus());
        // Ten parses in all are expected to leave five entries, so the shared history is kept at
        // five records.
        for (int i = 0; i < 5; i++) {
            parse(parser, history, MemeLibTest.STANDARD_RECORD, "1.0.9");
        }
        assertEquals(5, history.size());
    }

    @Test
    public void aMinuteOfNoiseGivesNoRates() {
        // The byte that the no-noise case clears is set to 60 here. Blink counts, intervals and
        // eye moves are then all expected as zero.
        MemeStandardData record = parse(new MemeDataDecoder.StandardDataParser(), new LinkedList<>(), with(3, 18, 60), "1.0.9");
        assertEquals(0f, record.getNumBlinks(), 0f);
        assertEquals(0f, record.getBlinkIntervalAvg(), 0f);
        assertEquals(0f, record.getBlinkIntervalMax(), 0f);
        assertEquals(0f, record.getEyeMoveBigHorizontal(), 0f);
    }

    @Test
    public void firmwareBelow108SendsNoHeadMovesAndWholeAccelerations() {
        // Firmware 1.0.7 is older than 1.0.8, so the head-move counts are expected as zero even
        // from the standard record.
        MemeStandardData record = parse(new MemeDataDecoder.StandardDataParser(), new LinkedList<>(),
                MemeLibTest.STANDARD_RECORD, "1.0.7");
        assertEquals(0, record.getHeadMoveBigVerticalCount());
        assertEquals(0, record.getHeadMoveHorizontalCount());

        MemeDataDecoder.RealtimeDataParser parser = new MemeDataDecoder.RealtimeDataParser();
        // The acceleration bytes are read whole and signed for old firmware: 0x10 gives 16, 0xFE
        // gives -2 and 0x20 gives 32.
        parser.addPacket(packet(0x18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, 0xFE, 0x20, 0x21, 0x03));
        MemeRealtimeData frame = parser.parseRealtime("1.0.7");
        assertEquals(16f, frame.getAccX(), 0f);
        assertEquals(-2f, frame.getAccY(), 0f);
        assertEquals(32f, frame.getAccZ(), 0f);
    }

    @Test
    public void versionsCompareByNumber() {
        MemeDataDecoder decoder = new MemeDataDecoder.RealtimeDataParser();
        // Parts compare as numbers, so 8 against 10 gives -1 where a string compare would not.
        // When the leading parts are equal, the shorter version counts as older.
        assertEquals(-1, decoder.compareVersions("1.0.8", "1.0.10"));
        assertEquals(-1, decoder.compareVersions("1.0", "1.0.0"));
        assertTrue(decoder.isOlderThan108("1.0.7"));
        assertFalse(decoder.isOlderThan108("1.0.8"));
    }

    @Test
    public void theSavedAverageNeedsBothHalvesInOrder() {
        MemeDataDecoder.AverageCalculator calculator = new MemeDataDecoder.AverageCalculator();
        // A 0x1A before any 0x19 doesn't count towards the pair.
        calculator.addPacket(packet(0x1A));
        assertFalse(calculator.hasBothPackets());
        // Bytes 12 and 13, 0x2C and 0x01, read little-endian give 0x012C = 300, the expected blink
        // speed.
        calculator.addPacket(packet(0x19, 3, 128, 0, 0, 0, 0, 0, 0, 15, 0, 3, 0, 0x2C, 0x01, 0));
        calculator.addPacket(packet(0x1A, 0x50, 0, 255));
        assertTrue(calculator.hasBothPackets());
        MemeStdDataAverage average = calculator.buildAverage();
        assertEquals(3 + 128 / 255f, average.getEyeMoveBigHorizontal(), 0.0001f);
        assertEquals(15f, average.getNumBlinks(), 0f);
        assertEquals(300f, average.getBlinkSpeed(), 0f);
        assertEquals(81f, average.getBlinkStrength(), 0f);
    }

    @Test
    public void eyewearNamesAndAdvertisements() {
        assertTrue(BleUtils.isPrimaryMemeName("EYEW0-01A2"));
        assertTrue(BleUtils.matchesMemeName("EYEW1-01A2"));
        assertFalse(BleUtils.isPrimaryMemeName("EYEW1-01A2"));
        assertTrue(BleUtils.matchesMemeName("EYEW0-09A2"));
        assertFalse(BleUtils.matchesMemeName(null));
        assertFalse(BleUtils.isMemeUuidMatch(new byte[12]));
    }

    @Test
    public void theStoredLicenceCheckStartsRefused() {
        MemeDatabaseHelper helper = new MemeDatabaseHelper(RuntimeEnvironment.getApplication());
        // A second call for the same client is expected to keep the row's refused state.
        helper.ensureAuthRow("client-id");
        helper.ensureAuthRow("client-id");
        assertFalse(helper.isAuthenticated("client-id"));
        helper.setAuthenticated("client-id", true);
        assertTrue(helper.isAuthenticated("client-id"));
    }
}
