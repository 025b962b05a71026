/*
 * Stand-in for the error the Facebook SDK 3 raises (see Session).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
