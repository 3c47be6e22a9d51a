/*
 * Wraps one received notification as a 20-byte array. The two header bytes are copied as they are,
 * and the rest are unscrambled with MemeState.getKey(). The command byte at index 1 drives the
 * opcode checks, and index 19 holds the checksum. toResponse hands the packet to the PacketDecoder
 * those checks select.
 */
package com.velnotor.meme;

final class MemePacket {

    /**
     * Positions beyond the received length stay zero.
     */
    private byte[] data = new byte[20];

    // Initialize the packet (deobfuscate received packet)
    MemePacket(byte[] bytes) {
        Byte[] key = MemeState.getKey();
        // Caps decoding at the input length, the buffer size and the key length plus two header
        // bytes. The key has 18 entries, so the cap is 20.
        int length = Math.min(bytes.length, Math.min(data.length, key.length + 2));
        for (int i = 0; i < length; i++) {
            if (i < 2) {
                data[i] = bytes[i];
            } else {
                // Deobfuscation: XOR both (data byte - index) and (key byte)
                int deobData = (bytes[i] - (i - 2) ^ key[i - 2]) & 0xFF;
                data[i] = (byte) deobData;
            }
        }
    }

    boolean isChecksumValid() {
        return data[19] == computeChecksum();
    }

    byte[] getPayload() {
        // Returns the internal array itself, so writes by the caller change this packet.
        return data;
    }

    int getCommand() {
        return data[1];
    }

    boolean isStdReport() {
        return isStd1() || isStd2() || isStd3() || isStd4();
    }

    boolean isStd1() {
        return MemeOpcode.AUP_REPORT_STD1.matches(getCommand());
    }

    boolean isStd2() {
        return MemeOpcode.AUP_REPORT_STD2.matches(getCommand());
    }

    boolean isStd3() {
        return MemeOpcode.AUP_REPORT_STD3.matches(getCommand());
    }

    boolean isStd4() {
        return MemeOpcode.AUP_REPORT_STD4.matches(getCommand());
    }

    boolean isRealTime() {
        return MemeOpcode.AUP_REPORT_RT.matches(getCommand());
    }

    boolean isSaved() {
        return isSaved1() || isSaved2();
    }

    boolean isSaved1() {
        return MemeOpcode.AUP_REPORT_SAVED1.matches(getCommand());
    }

    boolean isSaved2() {
        return MemeOpcode.AUP_REPORT_SAVED2.matches(getCommand());
    }

    boolean isResp() {
        return MemeOpcode.AUP_REPORT_RESP.matches(getCommand());
    }

    boolean isErrorResp() {
        // The cast is needed because data holds signed bytes, and 0xFF as an int is 255, which no
        // byte equals.
        return isResp() && data[2] == (byte) 0xFF;
    }

    boolean isDevInfo() {
        return MemeOpcode.AUP_REPORT_DEV_INFO.matches(getCommand());
    }

    boolean isModeReport() {
        return MemeOpcode.AUP_REPORT_MODE.matches(getCommand());
    }

    // Sum of the payload bytes (excluding header and checksum byte), lowest byte only
    byte computeChecksum() {
        long sum = 0;
        for (int i = 2; i < data.length - 1; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0x000000FF);
    }

    MemeResponse toResponse() {
        PacketDecoder decoder = null;
        // The opcodes are distinct, so at most one branch sets decoder. Any other packet, such as
        // a standard or real-time report, gives null.
        if (this.isResp()) {
            decoder = new PacketDecoder.EventCodeDecoder(this);
        }
        if (this.isDevInfo()) {
            decoder = new PacketDecoder.DeviceInfoDecoder(this);
        }
        if (this.isModeReport()) {
            decoder = new PacketDecoder.ModeDecoder(this);
        }

        if (decoder != null) {
            return new MemeResponse(decoder.isValid(), decoder.getCode());
        } else {
            return null;
        }
    }
}
