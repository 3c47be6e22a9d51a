package com.velnotor.meme;

/**
 * Fit status, the 2-bit value in bits 0-1 of a data packet.
 */
public enum MemeFitStatus {
    MEME_FIT_OK(0),
    MEME_FIT_ERROR_1(1),
    MEME_FIT_ERROR_2(2),
    MEME_FIT_ERROR_3(3);

    private final int id;

    MemeFitStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static MemeFitStatus valueOf(int id) {
        for (MemeFitStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }
}
