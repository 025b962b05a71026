/*
 * Stand-in for the login behaviours of the Facebook SDK 3 (see Session).
 */
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * The SDK also has SSO_WITH_FALLBACK, its default, and SSO_ONLY.
     */
    SUPPRESS_SSO
}
