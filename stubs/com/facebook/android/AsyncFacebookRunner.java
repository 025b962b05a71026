/*
 * Stand-in for the old asynchronous runner of the Facebook SDK (com.facebook.android): it holds
 * the client it runs for.
 */
package com.facebook.android;

public class AsyncFacebookRunner {
    /**
     * The SDK's runner also sends requests; this one only holds the client.
     */
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }
}
