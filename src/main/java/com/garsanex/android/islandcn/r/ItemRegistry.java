/*
 * Reached through ServiceLocator.getItemRegistry(), which is null until setItemRegistry runs and
 * again after reset(). Events are added with a type, name, ttl and parameter map, then looked up
 * by int id or by name and advanced through decrement, complete and setCompleted.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.events.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry of game events.
 */
public interface ItemRegistry {
    void clear();
    void addEvent(int type, String name, long ttl, int tnt, boolean isWork, String eventImageUrl, HashMap<String, Object> params);
    /**
     * This longer overload adds condition parameters and an isNew flag, which the shorter one
     * leaves out.
     */
    void addEvent(int type, String name, long ttl, int tnt, boolean isWork, String eventImageUrl, HashMap<String, Object> params, HashMap<String, Object> conditionParams, boolean isNew);
    void setCompleted(int eventId, boolean clearEvents);
    void complete(int eventId);
    void decrement(int eventId);
    ArrayList<GameEvent> getEventsByType(int status);
    GameEvent getEvent(int eventId);
    void removeEvent(GameEvent gameEvent);
    int indexOfName(String name);
    GameEvent findByName(String name);
    ArrayList<GameEvent> getEventsByName(String name, boolean includeComplete);
    GameEvent findAnyByName(String name);
    GameEvent findActiveById(int eventId);
}
