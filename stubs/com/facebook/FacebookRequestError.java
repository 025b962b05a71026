/*
 * Stand-in for the error of a Graph API request of the Facebook SDK 3 (see Request).
 */
package com.facebook;

public class FacebookRequestError {
    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION,
        PERMISSION,
        CLIENT,
        /**
         * The SDK also has SERVER, THROTTLING and BAD_REQUEST.
         */
        OTHER
    }

    private final Category category;
    private final String message;

    FacebookRequestError(Category category, String message) {
        this.category = category;
        this.message = message;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + category + ", " + message;
    }
}
