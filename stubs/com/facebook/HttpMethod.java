/*
 * Stand-in for the request methods of the Facebook SDK 3 (see Request).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    /**
     * The SDK also has DELETE.
     */
    POST
}
