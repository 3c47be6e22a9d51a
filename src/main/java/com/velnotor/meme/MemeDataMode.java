package com.velnotor.meme;

/**
 * Data mode of the connected device.
 */
public enum MemeDataMode {
    MEME_COM_UNKNOWN,
    MEME_COM_STANDARD,
    MEME_COM_REALTIME,
    MEME_COM_CALIBRATION
}
