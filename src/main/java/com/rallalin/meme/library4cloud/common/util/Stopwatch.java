/*
 * Measures wall-clock milliseconds since construction; each call to getElapsedMillis measures from
 * that same start.
 */
package com.rallalin.meme.library4cloud.common.util;

public class Stopwatch {

    private long startTime = System.currentTimeMillis();

    public long getElapsedMillis() {
        long endTime = System.currentTimeMillis();
        return endTime - this.startTime;
    }

}
