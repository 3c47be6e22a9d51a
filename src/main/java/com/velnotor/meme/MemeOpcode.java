/*
 * Maps each command kind to its byte value on the wire, and MemePacket tests the received command
 * byte against these through matches. Every value is below 0x80, so a signed byte read from a
 * packet compares equal without masking.
 */
package com.velnotor.meme;

enum MemeOpcode {
    ADN_GET_DEV_INFO   (0x21),
    AUP_REPORT_DEV_INFO(0x01),
    ADN_GET_MODE       (0x23),
    AUP_REPORT_MODE    (0x03),
    ADN_START_STOP_SEND(0x20),
    AUP_REPORT_STD1    (0x10),
    AUP_REPORT_STD2    (0x11),
    AUP_REPORT_STD3    (0x12),
    AUP_REPORT_STD4    (0x13),
    AUP_REPORT_RT      (0x18),
    ADN_START_STOP_CALIB  (0x25),
    ADN_SET_MODE          (0x24),
    ADN_SET_TIME          (0x22),
    ADN_SET_SAVED1  (0x39),
    ADN_SET_SAVED2  (0x3a),
    ADN_GET_SAVED  (0x38),
    AUP_REPORT_SAVED1  (0x19),
    AUP_REPORT_SAVED2  (0x1a),
    ADN_CLR_PARAMS        (0x28),
    ADN_REPORT_RESP    (0x3f),
    AUP_REPORT_RESP    (0x0F);

    private final int code;

    MemeOpcode(int code){
        this.code = code;
    }

    int getValue() {
        return this.code;
    }

    boolean matches(int num){
        return getValue() == num;
    }
}
