package com.velnotor.meme;

/**
 * Result of a MemeLib call.
 */
public enum MemeStatus {
    MEME_OK,
    MEME_ERROR_APP_AUTH,
    MEME_ERROR_SDK_AUTH,
    MEME_ERROR_FW_CHECK,
    MEME_ERROR_BL_OFF,
    MEME_ERROR_CONNECTION,
    MEME_CMD_INVALID
}
