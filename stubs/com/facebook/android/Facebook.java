/*
 * Stand-in for the old Facebook client of the Facebook SDK (com.facebook.android): it holds the
 * application id it is made for.
 */
package com.facebook.android;

public class Facebook {
    /**
     * The SDK's client also signs in and sends requests; this one only holds the id.
     */
    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }
}
