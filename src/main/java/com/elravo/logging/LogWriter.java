/*
 * Output target GameLog passes each message to, with its Android log level.
 */
package com.elravo.logging;

public interface LogWriter {
    public abstract void write(int logLevel, String tag, String message);
}
