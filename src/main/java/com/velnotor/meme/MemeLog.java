/*
 * Wrappers over android.util.Log that tag each message "MemeLib" and print only while
 * MemeState.isLoggingEnabled() is true, which is its default.
 */
package com.velnotor.meme;

import android.util.Log;

class MemeLog {

    // Log a message to the console
    public static void logInfo(String message) {
        if (MemeState.isLoggingEnabled()) {
            Log.i("MemeLib", message);
        }
    }

    public static void logDebug(String message) {
        if (MemeState.isLoggingEnabled()) {
            Log.d("MemeLib", message);
        }
    }
}
