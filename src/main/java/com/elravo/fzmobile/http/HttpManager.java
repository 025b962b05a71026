/*
 * A process-wide holder of the current cookie store. The field is volatile, so a store set on one
 * thread is seen by the others, and getCookieStore returns null until a store has been set.
 */
package com.elravo.fzmobile.http;

import org.apache.http.client.CookieStore;

/**
 * The SDK's connection to the portal: it holds the cookie store that the portal's session
 * cookies are kept in.
 */
public class HttpManager {
    private static HttpManager instance;

    private volatile CookieStore cookieStore;

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }
}
