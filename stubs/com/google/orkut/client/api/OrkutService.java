/*
 * Stand-in for the Orkut Java client library (Orkut closed in 2014; the library is on no
 * registry). It runs the OAuth steps in memory: the authorization URL carries the verifier that a
 * finished login page would, fetchAccessToken accepts only that verifier, and submit runs requests
 * only once a token is held, keeping each post it makes (getPosts). Nothing is sent.
 */
package com.google.orkut.client.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class OrkutService {
    private static final String CALLBACK_URL = "http://localhost/orkut/callback";
    private static final ArrayList<HashMap<String, Object>> posts = new ArrayList<HashMap<String, Object>>();

    private String requestToken;
    private String verifier;
    private String accessToken;

    public String getAuthorizationUrl() throws AuthException {
        requestToken = UUID.randomUUID().toString();
        verifier = UUID.randomUUID().toString();
        accessToken = null;
        return CALLBACK_URL + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
    }

    public void fetchAccessToken(String verifier) throws AuthException {
        if (this.verifier == null || !this.verifier.equals(verifier)) {
            throw new AuthException("Unknown verifier");
        }
        accessToken = requestToken + ":" + verifier;
        this.verifier = null;
    }

    public void submit(ServiceRequest request) throws AuthException {
        if (accessToken == null) {
            throw new AuthException("Not authorized");
        }
        synchronized (posts) {
            posts.add(new HashMap<String, Object>(request.fields));
        }
    }

    /** The posts made, oldest first. */
    public static ArrayList<HashMap<String, Object>> getPosts() {
        synchronized (posts) {
            return new ArrayList<HashMap<String, Object>>(posts);
        }
    }
}
