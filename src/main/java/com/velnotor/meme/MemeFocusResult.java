package com.velnotor.meme;

/**
 * Focus level of a standard record, 1 to 3, or no data.
 */
public enum MemeFocusResult {
    MEME_FCS_NO_DATA(0),
    MEME_FCS_LEVEL_1(1),
    MEME_FCS_LEVEL_2(2),
    MEME_FCS_LEVEL_3(3);

    private final int id;

    MemeFocusResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static MemeFocusResult valueOf(int id) {
        for (MemeFocusResult result : values()) {
            if (result.id == id) {
                return result;
            }
        }
        return null;
    }
}
