/*
 * A java.util.logging handler that forwards records to the Android log. publish shortens the
 * logger name to its last segment for the tag, maps the record's level to a log priority and
 * appends any stack trace. With logging off, every record is dropped; flush and close have nothing
 * to do because nothing is buffered.
 */
package com.elravo.fzmobile.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes java.util.logging records to the Android log, or drops them when logging is off.
 */
public class FixedAndroidHandler extends Handler {
    private final boolean logEnabled;

    public FixedAndroidHandler(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public void publish(LogRecord record) {
        if (!logEnabled || !isLoggable(record)) {
            return;
        }
        // The tag is the part after the last dot, so "com.elravo.fzmobile.Net" gives "Net";
        // records without a logger name use "fzmobile".
        String tag = record.getLoggerName() == null ? "fzmobile" : record.getLoggerName();
        int dot = tag.lastIndexOf('.');
        if (dot >= 0) {
            tag = tag.substring(dot + 1);
        }
        // Levels map by threshold: SEVERE and above to ERROR, WARNING to WARN, INFO to INFO, and
        // CONFIG, FINE and lower to DEBUG.
        int level = record.getLevel().intValue();
        int priority;
        if (level >= Level.SEVERE.intValue()) {
            priority = Log.ERROR;
        } else if (level >= Level.WARNING.intValue()) {
            priority = Log.WARN;
        } else if (level >= Level.INFO.intValue()) {
            priority = Log.INFO;
        } else {
            priority = Log.DEBUG;
        }
        // The raw message is used, so the record's parameters are not substituted into it.
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
