/*
 * Holds the three values passed to the constructor and only hands them back. There are no setters,
 * so an instance never changes after it is built.
 */
package com.garsanex.android.islandcn;

/**
 * The player's identity handed to the Funzay overlay: server user id, auth token and level.
 */
public class ClientInfo {
    private String userId;
    private String authToken;
    private int level;

    public ClientInfo(String userId, String authToken, int level) {
        this.userId = userId;
        this.authToken = authToken;
        this.level = level;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getLevel() {
        return level;
    }
}
