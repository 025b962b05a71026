/*
 * Stand-in for the Orkut Java client library (Orkut closed in 2014; the library is on no
 * registry): the error its OrkutService raises when authorization fails.
 */
package com.google.orkut.client.api;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
