package com.velnotor.meme;

/**
 * Calibration state reported in byte 18 of the device info.
 */
public enum MemeCalibStatus {
    CALIB_NOT_FINISHED,
    CALIB_BODY_FINISHED,
    CALIB_EYE_FINISHED,
    CALIB_BOTH_FINISHED
}
