/*
 * Writes library messages to Android's Log under the tag "Library4Cloud", each prefixed with the
 * class, method, file and line of the code that called Logger. Every public level method goes
 * through logFormatted, which builds the message, and then log, which finds the caller frame and
 * picks the Log call for the level. Debug output needs both flags true; info, warn and error are
 * written regardless of them.
 */
package com.rallalin.meme.library4cloud.internal;

import android.util.Log;

/**
 * MEME Library4Cloud用ログ出力クラス
 */
public class Logger {

    private static boolean debugEnabled = false;

    private static boolean enabled = false;

    public static void debug(String format, Object... args) {
        logFormatted(LogLevel.DEBUG, format, args, null);
    }

    public static void info(String format, Object... args) {
        logFormatted(LogLevel.INFO, format, args, null);
    }

    public static void warn(String format, Throwable tr) {
        logFormatted(LogLevel.WARN, format, null, tr);
    }

    public static void error(String format, Object... args) {
        logFormatted(LogLevel.ERROR, format, args, null);
    }

    public static void error(String format, Throwable tr) {
        logFormatted(LogLevel.ERROR, format, null, tr);
    }

    private static void logFormatted(LogLevel level, String format, Object[] args, Throwable tr) {
        String message;
        // Without args the text is used as is, so a string containing % (such as the formatted
        // request LogRegistrar passes) is not parsed as a format.
        if (args == null || args.length == 0) {
            message = format;
        } else {
            message = String.format(format, args);
        }

        log(level, message, tr);
    }

    private static void log(LogLevel level, String message, Throwable tr) {
        // Index 5 skips the stack-trace frames, log, logFormatted and the public level method; any
        // extra wrapper layer between a caller and log would shift it to the wrong frame.
        StackTraceElement trace = Thread.currentThread().getStackTrace()[5];
        String className = trace.getClassName();
        String method = trace.getMethodName();
        String file = trace.getFileName();
        int lineNumber = trace.getLineNumber();

        String logMessage = String.format("%s.%s(%s:%s) %s", className, method, file, lineNumber, message);

        switch (level) {
            case DEBUG:
                if (debugEnabled && enabled) {
                    Log.d("Library4Cloud", logMessage, tr);
                }
                break;
            case INFO:
                Log.i("Library4Cloud", logMessage, tr);
                break;
            case WARN:
                Log.w("Library4Cloud", logMessage, tr);
                break;
            case ERROR:
                Log.e("Library4Cloud", logMessage, tr);
                break;
            default:
                break;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
