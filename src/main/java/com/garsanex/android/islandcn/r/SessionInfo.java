package com.garsanex.android.islandcn.r;

import android.content.Context;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.islandcn.BuffManager;
import com.garsanex.android.islandcn.PackManager;
import com.garsanex.android.islandcn.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reached through ServiceLocator.getSessionInfo(), which is null before registration and after
 * reset().
 */
public interface SessionInfo {
    boolean isLoggedIn();
    void setLoggedIn(boolean value);
    /**
     * isOlderThan, isAfter and isBefore all compare against a caller-supplied long timestamp.
     */
    boolean isOlderThan(long timestamp);
    boolean isAfter(long timestamp);
    boolean isBefore(long timestamp);
    boolean isOnline();
    void setOnline(boolean value);
    String getToken();
    void setToken(String token);
    /**
     * Server time and local time are exposed separately, both as long.
     */
    long getServerTime();
    long getLocalTime();
    int getStat(String field);
    void attach(Context context);
    void onResume();
    long getTimeFor(int id);
    void setTimeMillis(long millis);
    boolean checkField(int id, String value);
    long getDeadline(int id);
    void setDeadline(long deadline);
    void setExpiry(long expiry);
    void save();
    void clearSession();
    void setField(int field, String value);
    long getTimestamp();
    void setVersion(int version);
    int getVersion();
    int getCounter();
    void setLevel(int level);
    long getTimeAt(int offset);
    boolean isDebug();
    String getUserId();
    HashMap<String, Object> getProfile();
    /**
     * applyProfile and matchesProfile return a boolean, while setProfile returns nothing.
     */
    boolean applyProfile(HashMap<String, Object> data);
    boolean matchesProfile(HashMap<String, Object> data);
    void setProfile(HashMap<String, Object> data);
    boolean isExpired(long timestamp);
    void setDebug(boolean debugMode);
    void setPaused(boolean paused);
    long getStartTime();
    long getLastTime();
    long getOffsetTime();
    long getSessionTime();
    float getProgress();
    void setUserId(String playerId);
    String getLocale();
    ArrayList<Integer> getIds();
    int getSlot();
    int getIndexAt(long time);
    void setLastTime(long time);
    ArrayList<Integer> getRemainingIds();
    void setLocale(String locale);
    /**
     * Deprecated, so every call site gets a compiler warning.
     */
    @Deprecated
    long getBaseTime();

    ResourceManager getResources();

    BlueprintManager getBlueprints();

    BuffManager getBuffs();

    void reset();

    void onStart();

    void onStop();

    void onPause();

    void load();

    PackManager getPacks();
}
