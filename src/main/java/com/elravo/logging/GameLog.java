/*
 * Static logging front end that forwards info and debug messages to one shared LogWriter, silently
 * dropping them while none is set.
 */
package com.elravo.logging;

import android.util.Log;

public class GameLog {
    static LogWriter logger;

    public static void info(String tag, String message) {
        GameLog.log(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        GameLog.log(Log.DEBUG, tag, message);
    }

    private static void log(int severity, String tag, String message) {
        if (null != logger)
            logger.write(severity, tag, message);
    }
}
