/*
 * A checked exception carrying only a message, so callers must handle the not-ready case.
 */
package com.elravo.fzmobile.exceptions;

/**
 * Something the SDK has not finished setting up yet was asked for.
 */
public class FzNotReadyException extends Exception {
    public FzNotReadyException(String message) {
        super(message);
    }
}
