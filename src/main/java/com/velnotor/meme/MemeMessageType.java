/*
 * Enumerates message kinds, each with an internal number that matches(int) compares against. These
 * numbers form a sequence separate from the wire codes in MemeOpcode. For example,
 * ADN_GET_DEV_INFO is 0x05 here but 0x21 there.
 */
package com.velnotor.meme;

enum MemeMessageType {
    UNKNOWN(0x00),
    // start
    ADN_START_STOP_SEND_STD_START(0x01),
    ADN_START_STOP_SEND_RT_START(0x02),
    // stop
    ADN_START_STOP_SEND_STD_STOP(0x03),
    ADN_START_STOP_SEND_RT_STOP(0x04),

    ADN_GET_DEV_INFO(0x05),
    AUP_REPORT_DEV_INFO(0x06),

    ADN_SET_TIME(0x07),
    ADN_GET_MODE(0x08),
    ADN_SET_MODE(0x09),
    AUP_REPORT_MODE_UNKNOWN(0x0a),
    AUP_REPORT_MODE_STD(0x0b),
    AUP_REPORT_MODE_RT(0x0c),
    AUP_REPORT_MODE_CALIB(0x0d),

    /**
     * These two are declared out of numeric order as 0x30 and 0x31, and the list then resumes at
     * 0x0f.
     */
    ADN_START_CALIB(0x30),
    ADN_STOP_CALIB(0x31),

    ADN_GET_PER_INFO(0x0f),
    ADN_SET_PER_INFO(0x10),
    AUP_REPORT_PER_INFO(0x11),

    ADN_CLR_PARAMS(0x12),

    AUP_REPORT_RESP(0x13),
    ADN_GET_SAVED(0x14),

    ADN_SET_SAVED1(0x15),
    ADN_SET_SAVED2(0x16),
    ADN_SET_SAVED3(0x17),
    ADN_SET_SAVED4(0x18),

    AUP_REPORT_SAVED1(0x19),
    AUP_REPORT_SAVED2(0x1a),
    AUP_REPORT_SAVED3(0x1b),
    AUP_REPORT_SAVED4(0x1c),

    ADN_REPORT_RESP(0x1d),
    AUP_REPORT_STD1(0x1e),
    AUP_REPORT_STD2(0x1f),
    AUP_REPORT_STD3(0x20),
    AUP_REPORT_STD4(0x21),
    AUP_REPORT_RT(0x22);

    private int num;

    MemeMessageType(int num){
        this.num = num;
    }

    boolean matches(int num){
        return this.num == num;
    }
}
