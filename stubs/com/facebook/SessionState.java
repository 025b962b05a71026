/*
 * Stand-in for the session states of the Facebook SDK 3 (see Session).
 */
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    /**
     * The SDK also has OPENING and OPENED_TOKEN_UPDATED, which this stub lacks.
     */
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
