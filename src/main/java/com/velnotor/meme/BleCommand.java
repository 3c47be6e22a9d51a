/*
 * Defines one-shot commands sent to the eyewear device through a GATT characteristic. Each command
 * pairs a request payload with the opcode of the response that completes it. Static factories
 * return anonymous subclasses that fix the payload bytes and opcodes, and the Filtered variants
 * attach a ResponseFilter that can reject packets whose opcode already matches. A caller runs
 * execute to encode and write the frame, then passes incoming packets to accept until it returns
 * true. An instance moves from WAITING to EXECUTING to COMPLETED and has no way back, so each send
 * needs a new object.
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

abstract class BleCommand {

    /**
     * Lifecycle of one command; execute moves it to EXECUTING and accept moves it to COMPLETED,
     * and nothing else changes it.
     */
    private enum CommandState {
        WAITING,
        EXECUTING,
        COMPLETED
    }

    /**
     * Extra check that accept applies only after the response opcode has matched; returning false
     * keeps the command executing, so a later packet can still complete it.
     */
    abstract static class ResponseFilter {
        /**
         * @param packet Passed-in response packet.
         * @return Returns false if this packet is not appropriate to be passed to this developer-facing API.
         */
        abstract boolean accept(MemePacket packet);
    }

    /**
     * Raw frame body, which encodeFrame pads, checksums and scrambles; it must fit in 19 bytes
     * because the 20th byte of the frame holds the checksum.
     */
    abstract byte[] buildPayload();

    abstract MemeOpcode getRequestCode();

    /**
     * Opcode that a packet's command must match, through MemeOpcode.matches, before accept can
     * complete this command.
     */
    abstract MemeOpcode getResponseCode();

    /**
     * Optional; when null, any packet with the response opcode completes the command.
     */
    private ResponseFilter filter;
    private CommandState state = CommandState.WAITING;

    static BleCommand createDevInfo() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[] { 0x14, 0x21, 0x00 };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_GET_DEV_INFO;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_DEV_INFO;
            }
        };
    }

    /**
     * Same request as createDevInfo, but it completes only on a response the filter accepts; a
     * null filter behaves like the plain command.
     */
    static BleCommand createDevInfoFiltered(ResponseFilter filter) {
        BleCommand cmd = createDevInfo();
        cmd.setFilter(filter);
        return cmd;
    }

    static BleCommand createSetTime() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                // Whole seconds since the Unix epoch, read when the payload is built at execute
                // time, not when the command is created.
                final long EPOCH_UNIX_TIME = System.currentTimeMillis() / 1000;
                // ByteBuffer writes the long big-endian, so index 7 holds the lowest byte and
                // index 3 the fifth lowest.
                byte[] uint8time = ByteBuffer.allocate(8).putLong(EPOCH_UNIX_TIME).array();
                // The five low bytes go out in little-endian order and higher bits are dropped;
                // for example 1,000,000,000 s is 0x3B9ACA00, which gives 0x00, 0xCA, 0x9A, 0x3B,
                // 0x00 after the two header bytes.
                byte[] payload = { 0x14, 0x22,
                        uint8time[7], uint8time[6], uint8time[5], uint8time[4], uint8time[3] };
                return payload;
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_SET_TIME;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createSetTimeFiltered(ResponseFilter filter) {
        BleCommand cmd = createSetTime();
        cmd.setFilter(filter);
        return cmd;
    }

    static BleCommand createGetMode() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[] { 0x14, 0x23, 0x00 };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_GET_MODE;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_MODE;
            }
        };
    }

    static BleCommand createGetModeFiltered(ResponseFilter filter) {
        BleCommand cmd = createGetMode();
        cmd.setFilter(filter);
        return cmd;
    }

    /**
     * Takes the filter directly instead of wrapping a plain factory; passing null gives an
     * unfiltered command, since accept treats a null filter as accepting.
     */
    static BleCommand createSetModeStandard(ResponseFilter filter) {
        final BleCommand command = new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[] { 0x14, 0x24, 0x03 };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_SET_MODE;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
        command.setFilter(filter);
        return command;
    }

    /**
     * Identical to createSetModeStandard except for the third payload byte.
     */
    static BleCommand createSetModeRealtime(ResponseFilter filter) {
        final BleCommand command = new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[] { 0x14, 0x24, 0x07 };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_SET_MODE;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
        command.setFilter(filter);
        return command;
    }

    static BleCommand createStartSend() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[]{0x14, 0x20, 0x01};
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_START_STOP_SEND;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createStartSendFiltered(ResponseFilter filter) {
        BleCommand cmd = createStartSend();
        cmd.setFilter(filter);
        return cmd;
    }

    static BleCommand createStopSend() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[]{0x14, 0x20, 0x00};
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_START_STOP_SEND;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    /**
     * Encodes the given timestamp with the same five-byte little-endian seconds layout as
     * createSetTime, but with one extra byte before the time; request and response opcodes are the
     * same value here.
     */
    static BleCommand createReportTime(final Timestamp time) {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                // getTime is in milliseconds and integer division truncates to whole seconds; a
                // null time throws only when buildPayload runs during execute.
                final long EPOCH_UNIX_TIME = (time.getTime()) / 1000;
                byte[] uint8time = ByteBuffer.allocate(8).putLong(EPOCH_UNIX_TIME).array();
                byte[] payload = { 0x14, 0x3f, 0x00,
                        uint8time[7], uint8time[6], uint8time[5], uint8time[4], uint8time[3] };
                return payload;
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_REPORT_RESP;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.ADN_REPORT_RESP;
            }
        };
    }

    static BleCommand createStartCalib() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[]{0x14, 0x25, 0x02, 0x01};
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_START_STOP_CALIB;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createStartCalibFiltered(ResponseFilter filter) {
        BleCommand cmd = createStartCalib();
        cmd.setFilter(filter);
        return cmd;
    }

    static BleCommand createClearParams() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                // The third byte comes from a bit-pattern string parsed by BleUtils instead of a
                // numeric literal.
                return new byte[] { 0x14, 0x28, BleUtils.binaryStringToByte("00001000") };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_CLR_PARAMS;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createGetSaved() {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                return new byte[] { 0x14, 0x38, 0x01, 0x00 };
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_GET_SAVED;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_SAVED1;
            }
        };
    }

    /**
     * Truncates toward zero and writes the int big-endian, so with size 4 index 3 is the low byte
     * and index 2 the next one; for example 300.75 gives 0x0000012C, index 3 = 0x2C, index 2 =
     * 0x01. A size below 4 makes putInt overflow the buffer.
     */
    private static byte[] toIntBytes(float f, int size) {
        Integer i = Float.valueOf(f).intValue();
        return ByteBuffer.allocate(size).putInt(i).array();
    }

    /**
     * Scales the fractional part to 0–255 and truncates; for example 300.75 gives 0.75 × 255 =
     * 191.25, so 191 (0xBF). For negative inputs the remainder is negative and so is the result,
     * and callers keep only its low byte.
     */
    private static byte[] toFractionBytes(float f, int size) {
        Integer i = Float.valueOf((f % 1) * 255).intValue();
        return ByteBuffer.allocate(size).putInt(i).array();
    }

    /**
     * The average object is captured by reference and read only when buildPayload runs, so any
     * change to it before execute is what gets sent.
     */
    static BleCommand createSetSaved1(final MemeStdDataAverage avg) {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                byte[] eyemoveBHInt = toIntBytes(avg.getEyeMoveBigHorizontal(), 4);
                byte[] eyemoveBHFra = toFractionBytes(avg.getEyeMoveBigHorizontal(), 4);
                byte[] eyemoveBVInt = toIntBytes(avg.getEyeMoveBigVertical(), 4);
                byte[] eyemoveBVFra = toFractionBytes(avg.getEyeMoveBigVertical(), 4);
                byte[] eyemoveHInt = toIntBytes(avg.getEyeMoveHorizontal(), 4);
                byte[] eyemoveHFra = toFractionBytes(avg.getEyeMoveHorizontal(), 4);
                byte[] eyemoveVInt = toIntBytes(avg.getEyeMoveVertical(), 4);
                byte[] eyemoveVFra = toFractionBytes(avg.getEyeMoveVertical(), 4);
                byte[] numBlinksInt = toIntBytes(avg.getNumBlinks(), 4);
                byte[] numBlinksFra = toFractionBytes(avg.getNumBlinks(), 4);
                byte[] loudNBInt = toIntBytes(avg.getNumBlinkBurst(), 4);
                byte[] loudNBFra = toFractionBytes(avg.getNumBlinkBurst(), 4);
                byte[] blinkSpdInt = toIntBytes(avg.getBlinkSpeed(), 4);
                byte[] blinkSpdFra = toFractionBytes(avg.getBlinkSpeed(), 4);
                // Every value except blink speed is sent as its low integer byte and then its
                // fraction byte, so integer parts wrap modulo 256. Blink speed gets its integer as
                // low byte then next byte, which makes 2 + 15 = 17 bytes.
                byte[] payload = { 0x14, 0x39,
                        eyemoveBHInt[3],
                        eyemoveBHFra[3],
                        eyemoveBVInt[3],
                        eyemoveBVFra[3],
                        eyemoveHInt[3],
                        eyemoveHFra[3],
                        eyemoveVInt[3],
                        eyemoveVFra[3],
                        numBlinksInt[3],
                        numBlinksFra[3],
                        loudNBInt[3],
                        loudNBFra[3],
                        blinkSpdInt[3],
                        blinkSpdInt[2],
                        blinkSpdFra[3]
                };
                return payload;
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_SET_SAVED1;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createSetSaved1Filtered(MemeStdDataAverage avg, ResponseFilter filter) {
        BleCommand cmd = createSetSaved1(avg);
        cmd.setFilter(filter);
        return cmd;
    }

    /**
     * Like createSetSaved1, the average is read lazily when the payload is built.
     */
    static BleCommand createSetSaved2(final MemeStdDataAverage avg) {
        return new BleCommand() {
            @Override
            byte[] buildPayload() {
                byte[] blinkStrengthInt = toIntBytes(avg.getBlinkStrength(), 4);
                byte[] blinkStrengthFra = toFractionBytes(avg.getBlinkStrength(), 4);
                byte[] blinkStrengthMaxInt = toIntBytes(avg.getBlinkStrengthMax(), 4);
                byte[] blinkStrengthMaxFra = toFractionBytes(avg.getBlinkStrengthMax(), 4);
                byte[] blinkStrengthMinInt = toIntBytes(avg.getBlinkStrengthMin(), 4);
                byte[] blinkStrengthMinFra = toFractionBytes(avg.getBlinkStrengthMin(), 4);
                byte[] blinkIntervalAvgInt = toIntBytes(avg.getBlinkIntervalAvg(), 4);
                byte[] blinkIntervalAvgFra = toFractionBytes(avg.getBlinkIntervalAvg(), 4);
                byte[] blinkIntervalMaxInt = toIntBytes(avg.getBlinkIntervalMax(), 4);
                byte[] blinkIntervalMaxFra = toFractionBytes(avg.getBlinkIntervalMax(), 4);
                // Each of the five values takes three bytes: integer low byte, integer next byte,
                // then fraction byte, which with the header makes 17 bytes.
                byte[] payload = { 0x14, 0x3a,
                        blinkStrengthInt[3], blinkStrengthInt[2], blinkStrengthFra[3],
                        blinkStrengthMaxInt[3], blinkStrengthMaxInt[2], blinkStrengthMaxFra[3],
                        blinkStrengthMinInt[3], blinkStrengthMinInt[2], blinkStrengthMinFra[3],
                        blinkIntervalAvgInt[3], blinkIntervalAvgInt[2], blinkIntervalAvgFra[3],
                        blinkIntervalMaxInt[3], blinkIntervalMaxInt[2], blinkIntervalMaxFra[3]
                };
                return payload;
            }

            @Override
            MemeOpcode getRequestCode() {
                return MemeOpcode.ADN_SET_SAVED2;
            }

            @Override
            MemeOpcode getResponseCode() {
                return MemeOpcode.AUP_REPORT_RESP;
            }
        };
    }

    static BleCommand createSetSaved2Filtered(MemeStdDataAverage avg, ResponseFilter filter) {
        BleCommand cmd = createSetSaved2(avg);
        cmd.setFilter(filter);
        return cmd;
    }

    /**
     * Encodes and writes the frame, then marks the command executing; until this has run, accept
     * returns false for every packet.
     */
    void execute(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MemeLog.logInfo("Cmd#execute, ----- " + getRequestCode().name() + " -----");
        characteristic.setValue(encodeFrame(buildPayload()));
        gatt.writeCharacteristic(characteristic);
        state = CommandState.EXECUTING;
    }

    void setFilter(ResponseFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns false before execute and true for every packet once the command has completed. While
     * it is executing, it completes only when the packet's command matches the response opcode and
     * the filter, if present, accepts it; for example an executing createGetMode command ignores a
     * packet that matches only AUP_REPORT_RESP.
     */
    boolean accept(MemePacket packet) {
        if(isWaiting()) {
            return false;
        }

        if(isCompleted()) {
            return true;
        }

        MemeLog.logInfo("Cmd#respond, ----- " + getRequestCode().name() + " \u2192 " + getResponseCode().name() +" -----");
        if(getResponseCode().matches(packet.getCommand())) {
            if(filter == null) {
                state = CommandState.COMPLETED;
                return true;
            } else {
                if(filter.accept(packet)) {
                    state = CommandState.COMPLETED;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the opcode and ignores both state and filter, so it can be true for a packet
     * that accept rejects.
     */
    boolean matchesResponse(MemePacket packet) {
        return getResponseCode().matches(packet.getCommand());
    }

    boolean isWaiting() {
        return state == CommandState.WAITING;
    }

    boolean isCompleted() {
        return state == CommandState.COMPLETED;
    }

    /**
     * Produces a fixed 20-byte frame: the payload, zero padding, and in the last byte a checksum
     * of the unpadded payload, with every byte from index 2 onward scrambled by the key.
     */
    private byte[] encodeFrame(byte[] data) {
        // The key is read from MemeState on each call, so the key current at execute time is the
        // one used.
        Byte[] key = MemeState.getKey();

        byte[] payload = new byte[20];
        System.arraycopy(data, 0, payload, 0, data.length);
        for(int i = data.length; i < payload.length - 1; ++i) {
            payload[i] = (byte)0x00;
        }

        // The checksum covers only the payload bytes, not the padding, and is scrambled together
        // with the rest.
        payload[payload.length - 1] = BleUtils.computeChecksum(data);

        List<Byte> command = new ArrayList<Byte>();
        for(int i = 0; i < payload.length; ++i) {
            // The first two bytes stay plain. Each later byte i is XORed with key[i - 2] and then
            // offset by i - 2, wrapping within a byte, so the key needs at least 18 non-null
            // entries. For example, at i = 3 a byte 0x05 with key 0x01 becomes 0x04 + 1 = 0x05.
            if(i <= 1) {
                command.add(payload[i]);
            } else {
                command.add((byte)((payload[i] ^ key[i - 2]) + (i - 2)));
            }
        }

        // Unboxes the list into the primitive array that is written to the characteristic.
        byte[] result = new byte[command.size()];
        for(int i = 0; i < command.size(); ++i) {
            result[i] = command.get(i);
        }

        return result;
    }
}
