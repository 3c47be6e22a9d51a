/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree.internal;

import android.util.Log;

/**
 * Logs what a background task throws, so that the executor's thread carries on.
 */
public class PureeVerboseRunnable implements Runnable {
    private final Runnable task;

    public PureeVerboseRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.e("Puree", "background task failed", e);
        }
    }
}
