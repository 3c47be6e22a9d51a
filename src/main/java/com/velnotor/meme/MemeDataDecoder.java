/*
 * Decodes fixed-layout byte payloads from MemePacket objects into realtime, standard and average
 * data records, and turns a standard record into a JSON string. The abstract base supplies bit and
 * nibble extractors plus a dotted version comparison, which the parsers use to pick a
 * firmware-dependent layout. Each parser takes packets through addPacket, reports whether its set
 * is complete, and is then asked to parse. The parse methods read the stored packets, so they need
 * a complete set first. StandardDataParser also keeps the last fit-OK record between sets and
 * appends records to a caller-owned list capped at five entries, scoring focus against the stored
 * average from MemeState.
 */
package com.velnotor.meme;

import com.google.gson.JsonObject;

import java.util.LinkedList;

abstract class MemeDataDecoder {

    /**
     * Packet slot used only by RealtimeDataParser; AverageCalculator and StandardDataParser keep
     * their own packet fields and never write this one.
     */
    MemePacket packet;

    /**
     * Keeps bits 0 and 1, so the result is 0 to 3; for example 0xB6 gives 2.
     */
    protected int extractFitStatus(byte b) {
        return b & 0x03;
    }

    /**
     * Bit 2 as a boolean; 0xB6 has it set, while bit 3 of 0xB6 is clear.
     */
    protected boolean isBitTwoSet(byte b) {
        return (b & 0x04) >> 2 == 0x01;
    }

    protected boolean isBitThreeSet(byte b) {
        return (b & 0x08) >> 3 == 0x01;
    }

    /**
     * The mask applies after the byte widens to int, so a negative byte still yields 0 to 15; 0xB6
     * gives 11.
     */
    protected int extractHighNibble(byte b) {
        return (b & 0xF0) >> 4;
    }

    /**
     * Same value as extractHighNibble, but typed as a byte.
     */
    protected byte extractHighNibbleByte(byte b) {
        return (byte) ((b & 0xF0) >> 4);
    }

    protected byte extractLowNibbleByte(byte b) {
        return (byte) (b & 0x0F);
    }

    // True when the given firmware version is older than 1.0.8
    protected boolean isOlderThan108(String verStr) {
        // Only a result of 1 counts, so a version equal to "1.0.8" is not older.
        if (compareVersions("1.0.8", verStr) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Compares dotted versions numerically part by part and returns -1, 0 or 1 at the first part
     * that differs. For example "1.0.8" against "1.0.10" gives -1 because 8 < 10, whereas a plain
     * string comparison would rank "1.0.8" higher.
     */
    protected int compareVersions(String verStr1, String verStr2) {
        int ret = 0;
        String[] arr1 = verStr1.split("\\.");
        String[] arr2 = verStr2.split("\\.");
        int n = Math.min(arr1.length, arr2.length);
        for (int i = 0; i < n; i++) {
            // Integer.valueOf throws NumberFormatException for a non-numeric part such as "8-rc",
            // so each part between the dots must be a plain integer.
            int v1 = Integer.valueOf(arr1[i]);
            int v2 = Integer.valueOf(arr2[i]);
            if (v1 < v2) {
                ret = -1;
                break;
            } else if (v1 > v2) {
                ret = 1;
                break;
            }
        }
        // When every shared part matches, the string with more parts wins. "1.0.8" against "1.0"
        // gives 1, so "1.0" counts as older than 1.0.8.
        if (ret == 0 && arr1.length != arr2.length) {
            ret = arr1.length > arr2.length ? 1 : -1;
        }
        return ret;
    }

    /**
     * Collects a two-packet set, saved1 then saved2, and converts it into a MemeStdDataAverage of
     * fixed-point values.
     */
    static class AverageCalculator extends MemeDataDecoder {

        private MemePacket firstPacket;
        private MemePacket secondPacket;

        void addPacket(MemePacket packet) {
            // A saved1 packet always starts a new set and discards any earlier pair. A saved2 that
            // arrives with no first packet is dropped, a repeated saved2 replaces the earlier one,
            // and packets of any other kind are ignored.
            if (packet.isSaved1()) {
                reset();
                firstPacket = packet;
            } else if (packet.isSaved2()) {
                if (firstPacket == null) {
                    return;
                }
                secondPacket = packet;
            }
        }

        boolean hasBothPackets() {
            return firstPacket != null && secondPacket != null;
        }

        /**
         * Callers must check hasBothPackets first, because both fill steps read the stored
         * packets' payloads.
         */
        MemeStdDataAverage buildAverage() {
            MemeStdDataAverage data = new MemeStdDataAverage();
            fillFirstAverages(data);
            fillSecondAverages(data);
            return data;
        }

        void reset() {
            firstPacket = null;
            secondPacket = null;
        }

        private void fillFirstAverages(MemeStdDataAverage data) {
            // Each field is an integer byte followed by a fraction byte, starting at index 2.
            // Blink speed alone takes a two-byte integer part from b[14] and b[15], with its
            // fraction in b[16].
            byte[] b = firstPacket.getPayload();

            data.setEyeMoveBigHorizontal(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[2]}), BleUtils.bytesToIntBE(new byte[]{b[3]}))
            );
            data.setEyeMoveBigVertical(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[4]}), BleUtils.bytesToIntBE(new byte[]{b[5]}))
            );
            data.setEyeMoveHorizontal(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[6]}), BleUtils.bytesToIntBE(new byte[]{b[7]}))
            );
            data.setEyeMoveVertical(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[8]}), BleUtils.bytesToIntBE(new byte[]{b[9]}))
            );
            data.setNumBlinks(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[10]}), BleUtils.bytesToIntBE(new byte[]{b[11]}))
            );
            data.setNumBlinkBurst(
                    combineBytes(BleUtils.bytesToIntBE(new byte[]{b[12]}), BleUtils.bytesToIntBE(new byte[]{b[13]}))
            );
            data.setBlinkSpeed(
                    combineBytes(BleUtils.bytesToIntBE(b[15], b[14]), BleUtils.bytesToIntBE(new byte[]{b[16]}))
            );
        }

        private void fillSecondAverages(MemeStdDataAverage data) {
            // All five fields here use the blink-speed layout: a two-byte integer part passed in
            // reverse payload order, then one fraction byte.
            byte[] b = secondPacket.getPayload();

            data.setBlinkStrength(
                    combineBytes(BleUtils.bytesToIntBE(b[3], b[2]), BleUtils.bytesToIntBE(new byte[]{b[4]}))
            );
            data.setBlinkStrengthMax(
                    combineBytes(BleUtils.bytesToIntBE(b[6], b[5]), BleUtils.bytesToIntBE(new byte[]{b[7]}))
            );
            data.setBlinkStrengthMin(
                    combineBytes(BleUtils.bytesToIntBE(b[9], b[8]), BleUtils.bytesToIntBE(new byte[]{b[10]}))
            );
            data.setBlinkIntervalAvg(
                    combineBytes(BleUtils.bytesToIntBE(b[12], b[11]), BleUtils.bytesToIntBE(new byte[]{b[13]}))
            );
            data.setBlinkIntervalMax(
                    combineBytes(BleUtils.bytesToIntBE(b[15], b[14]), BleUtils.bytesToIntBE(new byte[]{b[16]}))
            );
        }

        /**
         * Treats lower as a count of 255ths, so 12 and 51 give 12.2, and a lower of 255 gives
         * exactly upper + 1.
         */
        private float combineBytes(int upper, int lower) {
            return upper + (lower / 255.0f);
        }
    }

    /**
     * Serialises every field of a standard record into a flat JSON object. Some keys differ from
     * the getter names, such as numSteps280 for getNumStep280 and EOGNoiseDuration for
     * getNoiseDuration.
     */
    static class MemeStandardDataJson {

        static String toJson(MemeStandardData memeStandardData) {
            JsonObject jo = new JsonObject();
            // Fit status and focus are written as their numeric ids, and the timestamp as the
            // string from BleUtils.formatTimestamp.
            jo.addProperty("fitError", memeStandardData.getFitError().getId());
            jo.addProperty("powerLeft", memeStandardData.getPowerLeft());
            jo.addProperty("capturedAt", BleUtils.formatTimestamp(memeStandardData.getCapturedAt()));
            jo.addProperty("eyeMoveBigHorizontal", memeStandardData.getEyeMoveBigHorizontal());
            jo.addProperty("eyeMoveBigVertical", memeStandardData.getEyeMoveBigVertical());
            jo.addProperty("eyeMoveHorizontal", memeStandardData.getEyeMoveHorizontal());
            jo.addProperty("eyeMoveVertical", memeStandardData.getEyeMoveVertical());
            jo.addProperty("cadence", memeStandardData.getCadence());
            jo.addProperty("headMoveBigVerticalCount", memeStandardData.getHeadMoveBigVerticalCount());
            jo.addProperty("headMoveBigHorizontalCount", memeStandardData.getHeadMoveBigHorizontalCount());
            jo.addProperty("headMoveVerticalCount", memeStandardData.getHeadMoveVerticalCount());
            jo.addProperty("headMoveHorizontalCount", memeStandardData.getHeadMoveHorizontalCount());
            jo.addProperty("numSteps280", memeStandardData.getNumStep280());
            jo.addProperty("numSteps310", memeStandardData.getNumStep310());
            jo.addProperty("numSteps340", memeStandardData.getNumStep340());
            jo.addProperty("numSteps370", memeStandardData.getNumStep370());
            jo.addProperty("numSteps400", memeStandardData.getNumStep400());
            jo.addProperty("numSteps430", memeStandardData.getNumStep430());
            jo.addProperty("numSteps460", memeStandardData.getNumStep460());
            jo.addProperty("numSteps500", memeStandardData.getNumStep500());
            jo.addProperty("numSteps530", memeStandardData.getNumStep530());
            jo.addProperty("numSteps560", memeStandardData.getNumStep560());
            jo.addProperty("numSteps590", memeStandardData.getNumStep590());
            jo.addProperty("numSteps620", memeStandardData.getNumStep620());
            jo.addProperty("numSteps650", memeStandardData.getNumStep650());
            jo.addProperty("numSteps680", memeStandardData.getNumStep680());
            jo.addProperty("numSteps710", memeStandardData.getNumStep710());
            jo.addProperty("numSteps750", memeStandardData.getNumStep750());
            jo.addProperty("numSteps780", memeStandardData.getNumStep780());
            jo.addProperty("numSteps810", memeStandardData.getNumStep810());
            jo.addProperty("numSteps840", memeStandardData.getNumStep840());
            jo.addProperty("numSteps870", memeStandardData.getNumStep870());
            jo.addProperty("numSteps900", memeStandardData.getNumStep900());
            jo.addProperty("numSteps930", memeStandardData.getNumStep930());
            jo.addProperty("numSteps960", memeStandardData.getNumStep960());
            jo.addProperty("numSteps1000", memeStandardData.getNumStep1000());
            jo.addProperty("rollAvg", memeStandardData.getRollAvg());
            jo.addProperty("pitchAvg", memeStandardData.getPitchAvg());
            jo.addProperty("rollDiff", memeStandardData.getRollDiff());
            jo.addProperty("pitchDiff", memeStandardData.getPitchDiff());
            jo.addProperty("footholdRight", memeStandardData.getFootholdRight());
            jo.addProperty("footholdLeft", memeStandardData.getFootholdLeft());
            jo.addProperty("numBlinks", memeStandardData.getNumBlinks());
            jo.addProperty("numBlinkBurst", memeStandardData.getNumBlinkBurst());
            jo.addProperty("blinkSpeed", memeStandardData.getBlinkSpeed());
            jo.addProperty("blinkStrength", memeStandardData.getBlinkStrength());
            jo.addProperty("blinkStrengthMax", memeStandardData.getBlinkStrengthMax());
            jo.addProperty("blinkStrengthMin", memeStandardData.getBlinkStrengthMin());
            jo.addProperty("blinkIntervalAvg", memeStandardData.getBlinkIntervalAvg());
            jo.addProperty("blinkIntervalMax", memeStandardData.getBlinkIntervalMax());
            jo.addProperty("blinkSpeedStd", memeStandardData.getBlinkSpeedStd());
            jo.addProperty("EOGNoiseDuration", memeStandardData.getNoiseDuration());
            // Expects the posture array to hold at least three entries; parseStandard always sets
            // exactly three.
            jo.addProperty("sittingPostureIndex1", memeStandardData.getSittingPostureIndices()[0]);
            jo.addProperty("sittingPostureIndex2", memeStandardData.getSittingPostureIndices()[1]);
            jo.addProperty("sittingPostureIndex3", memeStandardData.getSittingPostureIndices()[2]);
            jo.addProperty("numStoredData", memeStandardData.getNumStoredData());
            jo.addProperty("focus", memeStandardData.getFocus().getId());

            // Gson's JsonObject keeps insertion order, so keys appear in the order they are added
            // above.
            return jo.toString();
        }
    }

    /**
     * Decodes one realtime packet at a time, holding only the most recent one in the inherited
     * packet field.
     */
    static class RealtimeDataParser extends MemeDataDecoder {

        /**
         * Non-realtime packets leave the stored packet unchanged, and each new realtime packet
         * replaces the old one.
         */
        void addPacket(MemePacket packet) {
            if (packet.isRealTime()) {
                reset();
                this.packet = packet;
            }
        }

        /**
         * Needs a stored packet; verStr chooses between the two accelerometer layouts.
         */
        MemeRealtimeData parseRealtime(String verStr) {
            MemeRealtimeData data = new MemeRealtimeData();
            fillRealtimeData(data, verStr);
            return data;
        }

        void reset() {
            packet = null;
        }

        private void fillRealtimeData(MemeRealtimeData data, String verStr) {
            byte[] b = packet.getPayload();

            // Byte 2 packs four values: fit status in bits 0-1, walking in bit 2, noise in bit 3
            // and left power in bits 4-7. For example, 0xB6 decodes to fit 2, walking true, noise
            // false and power 11.
            data.setFitError(
                    MemeFitStatus.valueOf(extractFitStatus(b[2]))
            );
            data.setWalking(
                    isBitTwoSet(b[2])
            );
            data.setNoiseStatus(
                    isBitThreeSet(b[2])
            );
            data.setPowerLeft(
                    extractHighNibble(b[2])
            );
            data.setPowerRight(
                    b[3]
            );
            fillEyeMove(data, b[4]);
            // b[5] is a signed byte, so the stored speed ranges from -1280 to 1270 in steps of 10.
            data.setBlinkSpeed(
                    b[5] * 10
            );
            data.setBlinkStrength(
                    BleUtils.bytesToIntBE(b[7], b[6])
            );
            // Roll and pitch arrive in hundredths, so a raw 1234 becomes 12.34.
            data.setRoll(
                    BleUtils.bytesToShortBE(b[9], b[8]) / 100.0f
            );
            data.setPitch(
                    BleUtils.bytesToShortBE(b[11], b[10]) / 100.0f
            );
            data.setYaw(
                    BleUtils.bytesToIntBE(b[13], b[12]) / 100.0f
            );
            // Older firmware sends one byte per axis. Newer firmware adds a nibble per axis from
            // b[17] and b[18] and divides by 16, so that payload must reach index 18.
            if (isOlderThan108(verStr)) {
                data.setAccX(b[14]);
                data.setAccY(b[15]);
                data.setAccZ(b[16]);
            } else {
                // X takes the low nibble of b[17], Y the high nibble of b[17] and Z the low nibble
                // of b[18]; the high nibble of b[18] is not read.
                data.setAccX(
                        BleUtils.combineNibbles(b[14], extractLowNibbleByte(b[17])) / 16.0f
                );
                data.setAccY(
                        BleUtils.combineNibbles(b[15], extractHighNibbleByte(b[17])) / 16.0f
                );
                data.setAccZ(
                        BleUtils.combineNibbles(b[16], extractLowNibbleByte(b[18])) / 16.0f
                );
            }
        }

        /**
         * Four 2-bit values, lowest bits first: 0xE4 gives up 0, down 1, left 2 and right 3. Each
         * mask also drops the sign bits a negative byte gains when it widens to int.
         */
        private void fillEyeMove(MemeRealtimeData data, byte b) {
            data.setEyeMoveUp(b & 0x03);
            data.setEyeMoveDown((b & 0x0C) >> 2);
            data.setEyeMoveLeft((b & 0x30) >> 4);
            data.setEyeMoveRight((b & 0xC0) >> 6);
        }
    }

    /**
     * Assembles four standard packets into one MemeStandardData and converts counts to
     * noise-adjusted rates. When the window qualifies, it also scores focus and records the
     * result.
     */
    static class StandardDataParser extends MemeDataDecoder {

        private MemePacket firstPacket;
        private MemePacket secondPacket;
        private MemePacket thirdPacket;
        private MemePacket fourthPacket;
        /**
         * Last fit-OK record, kept across packet sets because reset does not clear it. It stands
         * in once for the next window that fails the fit check.
         */
        private MemeStandardData previousData;

        void addPacket(MemePacket packet) {
            // The four packets must arrive in order: std1 clears any partial set, and each later
            // packet is dropped unless all earlier ones are present. A repeated std2, std3 or std4
            // overwrites the one already stored.
            if (packet.isStd1()) {
                reset();
                firstPacket = packet;
            } else if (packet.isStd2()) {
                if (firstPacket == null) {
                    return;
                }
                secondPacket = packet;
            } else if (packet.isStd3()) {
                if (firstPacket == null || secondPacket == null) {
                    return;
                }
                thirdPacket = packet;
            } else if (packet.isStd4()) {
                if (firstPacket == null
                        || secondPacket == null
                        || thirdPacket == null) {
                    return;
                }
                fourthPacket = packet;
            }
        }

        boolean hasAllPackets() {
            return firstPacket != null
                    && secondPacket != null
                    && thirdPacket != null
                    && fourthPacket != null;
        }

        /**
         * Requires hasAllPackets. It does not clear the stored packets afterwards, so calling it
         * again without new packets decodes the same set.
         */
        MemeStandardData parseStandard(LinkedList<MemeStandardData> dataList, String verStr) {
            MemeStandardData data = new MemeStandardData();

            fillFirstFields(data, verStr);
            fillSecondFields(data);
            fillThirdFields(data);
            fillFourthFields(data);
            // These steps overwrite raw counts from the fill methods with rates, so their order
            // matters. pickBlinkInterval reads the blink interval average after
            // calcBlinkIntervalScaled has already replaced it.
            data.setNumBlinks(calcBlinksPerMinute(data));
            data.setNumBlinkBurst(calcBlinkBurstPerMinute(data));
            data.setBlinkIntervalAvg(calcBlinkIntervalScaled(data));
            data.setBlinkIntervalMax(pickBlinkInterval(data));
            data.setEyeMoveBigHorizontal(calcEyeMoveBigHorizontalRate(data));
            data.setEyeMoveBigVertical(calcEyeMoveBigVerticalRate(data));
            data.setEyeMoveHorizontal(calcEyeMoveHorizontalRate(data));
            data.setEyeMoveVertical(calcEyeMoveVerticalRate(data));

            // Only low-step windows change the list and focus. Any other window clears
            // previousData and leaves focus unset.
            if (data.isStepCountLow()) {
                if (isFitOk(data)) {
                    dataList.addLast(data);

                    // One entry is dropped per add, which keeps the five newest entries provided
                    // the list starts with five or fewer.
                    if (dataList.size() > 5) {
                        dataList.pollFirst();
                    }

                    // Level starts at 1 and gains one per passed test, so it ends between 1 and 3.
                    // Example: 12 blinks and 2 bursts against an average of 20 and 5 give 10/15 =
                    // 0.67, below 0.8, so level 2. An interval max of 40 over an average of 10
                    // then gives 4, above 3.1, so level 3.
                    int level = 1;
                    final float eogRatio = (data.getNumBlinks() - data.getNumBlinkBurst())
                            / (MemeState.getStdDataAverage().getNumBlinks()
                            - MemeState.getStdDataAverage().getNumBlinkBurst());
                    if (eogRatio < 0.8) {
                        level += 1;
                    }
                    final float blinkRatio = data.getBlinkIntervalMax() / data.getBlinkIntervalAvg();
                    if (blinkRatio > 3.1) {
                        level += 1;
                    }
                    data.setFocus(MemeFocusResult.valueOf(level));

                    previousData = data;
                } else {
                    // A failing window is bridged by adding the previous record object again, so
                    // the list can hold the same instance twice. This window's focus is computed
                    // from that earlier record's values.
                    if (previousData != null) {
                        dataList.addLast(previousData);

                        if (dataList.size() > 5) {
                            dataList.pollFirst();
                        }

                        int level = 1;
                        final float eogRatio = (previousData.getNumBlinks() - previousData.getNumBlinkBurst())
                                / (MemeState.getStdDataAverage().getNumBlinks()
                                - MemeState.getStdDataAverage().getNumBlinkBurst());
                        if (eogRatio < 0.8) {
                            level += 1;
                        }
                        final float blinkRatio = previousData.getBlinkIntervalMax() / previousData.getBlinkIntervalAvg();
                        if (blinkRatio > 3.1) {
                            level += 1;
                        }
                        data.setFocus(MemeFocusResult.valueOf(level));
                    }
                    // Cleared after use, so when two windows fail in a row only the first is
                    // bridged.
                    previousData = null;
                }
            } else {
                previousData = null;
            }
            return data;
        }

        /**
         * Clears only the packet slots; previousData survives.
         */
        void reset() {
            firstPacket = null;
            secondPacket = null;
            thirdPacket = null;
            fourthPacket = null;
        }

        private void fillFirstFields(MemeStandardData data, String verStr) {
            byte[] b = firstPacket.getPayload();

            data.setFitError(
                    MemeFitStatus.valueOf(extractFitStatus(b[2]))
            );
            data.setPowerLeft(
                    extractHighNibble(b[2])
            );
            // The five timestamp bytes b[3] to b[7] are passed highest index first.
            data.setCapturedAtSeconds(
                    BleUtils.bytesToLong(b[7], b[6], b[5], b[4], b[3])
            );
            data.setEyeMoveBigHorizontal(
                    b[8]
            );
            data.setEyeMoveBigVertical(
                    b[9]
            );
            data.setEyeMoveHorizontal(
                    b[10]
            );
            data.setEyeMoveVertical(
                    b[11]
            );
            data.setCadence(
                    b[12]
            );
            // Before 1.0.8 the head move counts are set to zero. From 1.0.8 on, b[13] and b[14]
            // each hold two 4-bit counts, low nibble first.
            if (isOlderThan108(verStr)) {
                data.setHeadMoveBigVerticalCount(0);
                data.setHeadMoveBigHorizontalCount(0);
                data.setHeadMoveVerticalCount(0);
                data.setHeadMoveHorizontalCount(0);
            } else {
                data.setHeadMoveBigVerticalCount(
                        extractLowNibbleByte(b[13])
                );
                data.setHeadMoveBigHorizontalCount(
                        extractHighNibbleByte(b[13])
                );
                data.setHeadMoveVerticalCount(
                        extractLowNibbleByte(b[14])
                );
                data.setHeadMoveHorizontalCount(
                        extractHighNibbleByte(b[14])
                );
            }
            // Three 5-bit fields sit in bits 0-4, 5-9 and 10-14, and bit 15 is ignored; a raw
            // 0x1CA3 gives {3, 5, 7}.
            final int index = BleUtils.bytesToIntBE(b[16], b[15]);
            data.setSittingPostureIndices(new int[]{
                    index & 0x001F,
                    (index & 0x03E0) >> 5,
                    (index & 0x7C00) >> 10
            });
            data.setNumStoredData(
                    BleUtils.bytesToIntBE(b[18], b[17])
            );
        }

        private void fillSecondFields(MemeStandardData data) {
            byte[] b = secondPacket.getPayload();

            // Seventeen step bins fill b[2] to b[18]; the remaining seven bins continue in the
            // third packet.
            data.setNumStep280(b[2]);
            data.setNumStep310(b[3]);
            data.setNumStep340(b[4]);
            data.setNumStep370(b[5]);
            data.setNumStep400(b[6]);
            data.setNumStep430(b[7]);
            data.setNumStep460(b[8]);
            data.setNumStep500(b[9]);
            data.setNumStep530(b[10]);
            data.setNumStep560(b[11]);
            data.setNumStep590(b[12]);
            data.setNumStep620(b[13]);
            data.setNumStep650(b[14]);
            data.setNumStep680(b[15]);
            data.setNumStep710(b[16]);
            data.setNumStep750(b[17]);
            data.setNumStep780(b[18]);
        }

        private void fillThirdFields(MemeStandardData data) {
            byte[] b = thirdPacket.getPayload();

            data.setNumStep810(b[2]);
            data.setNumStep840(b[3]);
            data.setNumStep870(b[4]);
            data.setNumStep900(b[5]);
            data.setNumStep930(b[6]);
            data.setNumStep960(b[7]);
            data.setNumStep1000(b[8]);
            // Roll and pitch averages and differences are in hundredths, as in the realtime
            // layout.
            data.setRollAvg(BleUtils.bytesToIntBE(b[10], b[9]) / 100.0f);
            data.setPitchAvg(BleUtils.bytesToIntBE(b[12], b[11]) / 100.0f);
            data.setRollDiff(BleUtils.bytesToIntBE(b[14], b[13]) / 100.0f);
            data.setPitchDiff(BleUtils.bytesToIntBE(b[16], b[15]) / 100.0f);
            data.setFootholdLeft(b[17]);
            data.setFootholdRight(b[18]);
        }

        private void fillFourthFields(MemeStandardData data) {
            byte[] b = fourthPacket.getPayload();

            data.setNumBlinks(b[2]);
            data.setNumBlinkBurst(b[3]);
            data.setBlinkSpeed(BleUtils.bytesToIntBE(b[5], b[4]));
            data.setBlinkStrength(BleUtils.bytesToIntBE(b[7], b[6]));
            data.setBlinkStrengthMax(BleUtils.bytesToIntBE(b[9], b[8]));
            data.setBlinkStrengthMin(BleUtils.bytesToIntBE(b[11], b[10]));
            data.setBlinkIntervalAvg(BleUtils.bytesToIntBE(b[13], b[12]));
            data.setBlinkIntervalMax(BleUtils.bytesToIntBE(b[15], b[14]));
            data.setBlinkSpeedStd(BleUtils.bytesToIntBE(b[17], b[16]));
            // Noise duration feeds every rate computed in parseStandard, and isFullNoise treats 60
            // as a fully noisy window.
            data.setNoiseDuration(b[18]);
        }

        /**
         * A fit status of OK is not enough on its own: noise must also be under 20, so a record
         * with noise 25 fails.
         */
        boolean isFitOk(MemeStandardData memeStandardData) {
            final MemeFitStatus fitStatus = memeStandardData.getFitError();
            return fitStatus == MemeFitStatus.MEME_FIT_OK
                    && memeStandardData.getNoiseDuration() < 20;
        }

        /**
         * Exactly 60 marks a fully noisy window, and each rate helper then returns 0 instead of
         * dividing by zero.
         */
        private boolean isFullNoise(MemeStandardData data) {
            return data.getNoiseDuration() == 60;
        }

        /**
         * Scales the count by 60 / (60 - noise): 10 blinks with noise 20 give 10 * 60 / 40 = 15.
         */
        private float calcBlinksPerMinute(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getNumBlinks() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }

        private float calcBlinkBurstPerMinute(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getNumBlinkBurst() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }

        /**
         * Applies the inverse scaling: an average of 30 with noise 20 gives 30 * 40 / 60 = 20.
         */
        private float calcBlinkIntervalScaled(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getBlinkIntervalAvg() * (60 - data.getNoiseDuration()) / 60.0f
                    : 0.0f;
        }

        /**
         * Above 10 noise it returns the already rescaled average instead of the maximum, so noise
         * 15 with average 20 and max 45 yields 20. At 10 or below, the raw maximum is kept.
         */
        private float pickBlinkInterval(MemeStandardData data) {
            if (isFullNoise(data)) {
                return 0.0f;
            }
            return data.getNoiseDuration() > 10
                    ? data.getBlinkIntervalAvg()
                    : data.getBlinkIntervalMax();
        }

        /**
         * Uses the same scaling as calcBlinksPerMinute; the three methods below apply it to the
         * other eye-move counts.
         */
        private float calcEyeMoveBigHorizontalRate(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getEyeMoveBigHorizontal() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }

        private float calcEyeMoveBigVerticalRate(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getEyeMoveBigVertical() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }

        private float calcEyeMoveHorizontalRate(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getEyeMoveHorizontal() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }

        private float calcEyeMoveVerticalRate(MemeStandardData data) {
            return !isFullNoise(data)
                    ? data.getEyeMoveVertical() * 60.0f / (60 - data.getNoiseDuration())
                    : 0.0f;
        }
    }
}
