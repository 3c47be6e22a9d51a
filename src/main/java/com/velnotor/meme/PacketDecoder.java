package com.velnotor.meme;

/**
 * Data Packet Decoder
 */
abstract class PacketDecoder {

    MemePacket source;
    byte[] data;

    /**
     * constructor
     */
    PacketDecoder(MemePacket source) {
        this.source = source;
        // The payload is fetched once, and every accessor indexes this array. It must reach the
        // highest index a subclass reads, otherwise ArrayIndexOutOfBoundsException is thrown.
        // Those indexes are 7 for ModeDecoder, 6 for EventCodeDecoder and 18 for
        // DeviceInfoDecoder.
        data = source.getPayload();
    }

    /**
     * binary data
     * @return boolean : is valid
     */
    abstract boolean isValid();

    /**
     * get code from binary data
     * @return int : code
     */
    abstract int getCode();

    /**
     * Decoder for mode packets
     */
    static final class ModeDecoder extends PacketDecoder {

        /**
         * constructor
         */
        ModeDecoder(MemePacket packet) {
            super(packet);
        }

        /**
         * bin is valid
         * @return true : bin is valid
         */
        @Override
        boolean isValid() {
            // Accepts every packet without looking at the payload.
            return true;
        }

        /**
         * get byte code for packet
         * @return int code
         */
        @Override
        int getCode() {
            // All three checks read byte 2. Any mode other than 3, 7 or 8 falls through to 10.
            if (isStandardMode()) {
                return 11;
            } else if (isRealtimeMode()) {
                return 12;
            } else if (isCalibrationMode()) {
                return 13;
            }
            return 10;
        }

        /**
         * returns true if the mode in byte 2 is 3, standard
         */
        boolean isStandardMode() {
            return data[2] == 3;
        }

        /**
         * returns true if the mode in byte 2 is 7, realtime
         */
        boolean isRealtimeMode() {
            return data[2] == 7;
        }

        /**
         * returns true if the mode in byte 2 is 8, calibration
         */
        boolean isCalibrationMode() {
            return data[2] == 8;
        }

        /**
         * returns true if byte 6, the sending flag, is set to 1
         */
        boolean isRunning() {
            return data[6] == 1;
        }

        /**
         * returns true if byte 7, the calibration flag, is set to 1
         */
        boolean isCalibRunning() {
            return data[7] == 1;
        }
    }

    /**
     * Decoder for event packets
     */
    static final class EventCodeDecoder extends PacketDecoder {

        /**
         * constructor
         */
        EventCodeDecoder(MemePacket packet) {
            super(packet);
        }

        @Override
        boolean isValid() {
            // Only byte 2 equal to zero counts as valid.
            return data[2] == 0;
        }

        /**
         * returns true if the mode in byte 4 is 3, standard
         */
        boolean isStandardMode() {
            return data[4] == 0x03;
        }

        /**
         * returns true if the mode in byte 4 is 7, realtime
         */
        boolean isRealtimeMode() {
            return data[4] == 0x07;
        }

        /**
         * returns true if the mode in byte 4 is 8, calibration
         */
        boolean isCalibrationMode() {
            return data[4] == 0x08;
        }

        /**
         * get the command code of the request that this event answers
         * @return int : request code
         */
        int getRequestCode() {
            // Java bytes are signed, so request codes of 0x80 and above come back negative. Every
            // code compared in getCode is below 0x80.
            return data[3];
        }

        /**
         * get the start flag in byte 5 is set
         * @return true : set flag
         */
        boolean isStart() {
            return data[5] == 1;
        }

        /**
         * get the start flag in byte 5 is clear
         * @return true : clear flag
         */
        boolean isStop() {
            return data[5] == 0;
        }

        /**
         * get the calibration start flag in byte 6 is set
         * @return true : set flag
         */
        boolean isCalibStart() {
            return data[6] == 1;
        }

        /**
         * get the calibration start flag in byte 6 is clear
         * @return true : clear flag
         */
        boolean isCalibStop() {
            return data[6] == 0;
        }

        @Override
        int getCode() {
            // A start/stop-send answer whose byte 4 is not 3 or 7, or whose byte 5 is neither 0
            // nor 1, matches none of the later checks and ends at 0.
            if (MemeOpcode.ADN_START_STOP_SEND.matches(getRequestCode())) {
                if (isStandardMode()) {
                    if (isStart()) {
                        return 1;
                    } else if (isStop()) {
                        return 3;
                    }
                }
                if (isRealtimeMode()) {
                    if (isStart()) {
                        return 2;
                    } else if (isStop()) {
                        return 4;
                    }
                }
            }
            // A start/stop-calibration answer with byte 6 other than 0 or 1 also ends at 0.
            if (MemeOpcode.ADN_START_STOP_CALIB.matches(getRequestCode())) {
                if (isCalibStart()) {
                    return 48;
                } else if (isCalibStop()) {
                    return 49;
                }

            }
            if (MemeOpcode.ADN_GET_DEV_INFO.matches(getRequestCode())) {
                return 5;
            }
            if (MemeOpcode.ADN_SET_TIME.matches(getRequestCode())) {
                return 7;
            }
            if (MemeOpcode.ADN_GET_MODE.matches(getRequestCode())) {
                return 8;
            }
            if (MemeOpcode.ADN_SET_MODE.matches(getRequestCode())) {
                return 9;
            }
            if (getRequestCode() == 0x26) {
                return 15;
            }
            if (getRequestCode() == 0x27) {
                return 16;
            }
            if (MemeOpcode.ADN_CLR_PARAMS.matches(getRequestCode())) {
                return 18;
            }
            if (MemeOpcode.ADN_GET_SAVED.matches(getRequestCode())) {
                return 20;
            }
            if (MemeOpcode.ADN_SET_SAVED1.matches(getRequestCode())) {
                return 21;
            }
            if (MemeOpcode.ADN_SET_SAVED2.matches(getRequestCode())) {
                return 22;
            }
            if (getRequestCode() == 0x3B) {
                return 23;
            }
            if (getRequestCode() == 0x3C) {
                return 24;
            }
            if (MemeOpcode.ADN_REPORT_RESP.matches(getRequestCode())) {
                return 29;
            }
            // 0 is returned for every kind not listed above.
            return 0;
        }
    }

    /**
     * DecodeDeviceInfo
     */
    static final class DeviceInfoDecoder extends PacketDecoder {

        /**
         * constructor
         */
        DeviceInfoDecoder(MemePacket packet) {
            super(packet);
        }

        @Override
        boolean isValid() {
            return true;
        }

        @Override
        int getCode() {
            return 6;
        }

        /**
         * getMajorVersion
         */
        int getMajorVersion() {
            // The major part is the top 6 of the 12 bits, and the minor part is the low 6.
            // Example: byte 3 = 0x01 and byte 2 = 0x45 combine to 0x145 = 325, giving major 325 >>
            // 6 = 5 and minor 325 & 0x3F = 5.
            return combineBytes(data[3], data[2]) >> 6;
        }

        /**
         * getMinorVersion
         */
        int getMinorVersion() {
            return combineBytes(data[3], data[2]) & 0x3F;
        }

        /**
         * getVersionString
         */
        String getVersionString() {
            // Bytes are printed signed, so a byte holding 200 appears as -56. Byte 6 comes first
            // and byte 4 last.
            return String.format("%d.%d.%d", data[6], data[5], data[4]);
        }

        /**
         * getModelId
         */
        int getModelId() {
            // Signed byte, so ids of 0x80 and above are returned as negative ints.
            return data[7];
        }

        /**
         * getCalibStatus
         */
        MemeCalibStatus getCalibStatus() {
            // Any value outside 0 to 3 is reported the same way as 0.
            switch (data[18]) {
                case 0:
                    return MemeCalibStatus.CALIB_NOT_FINISHED;
                case 1:
                    return MemeCalibStatus.CALIB_BODY_FINISHED;
                case 2:
                    return MemeCalibStatus.CALIB_EYE_FINISHED;
                case 3:
                    return MemeCalibStatus.CALIB_BOTH_FINISHED;
                default:
                    return MemeCalibStatus.CALIB_NOT_FINISHED;
            }
        }

        // 12-bit value from a high and a low byte
        private int combineBytes(byte a, byte b) {
            // b is masked so that sign extension cannot subtract from the result; for example,
            // (byte) 0xFF would otherwise add -1. The final mask keeps 12 bits and drops the top
            // nibble of a, so a = 0x12 and b = 0xFF give 0x2FF.
            return (((a << 8) + (b & 0xFF)) & 0xFFF);
        }
    }
}
