package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.events.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry of game events.
 */
public interface ItemRegistry {
    // Adding
    void addItem(GameEvent item);
    /**
     * addEventFull is the wider form, with a second map and an enabled flag that this overload
     * does not take.
     */
    void addEvent(int id, String type, long timestamp, int quantity, boolean primary, String note, HashMap<String, Object> params);
    void addEventFull(int id, String type, long timestamp, int quantity, boolean flag, String name, HashMap<String, Object> container, HashMap<String, Object> metadata, boolean enabled);

    // Finding/listing
    GameEvent findByName(String name);
    GameEvent findByKey(String key);
    GameEvent getEventAt(int index);
    GameEvent getEventById(int id);
    /**
     * Here type is an int, while getEvents and addEvent take it as a String, so the two lookups
     * key on different forms.
     */
    ArrayList<GameEvent> getEventsByType(int type);
    ArrayList<GameEvent> getEvents(String type, boolean includeDisabled);
    int getIndex(String name);

    // Modification
    void setEnabled(int id, boolean enabled);
    /**
     * removeEvent takes an id and removeAt takes a position; the two numbers address events
     * differently and are not interchangeable.
     */
    void removeEvent(int id);
    void removeAt(int index);
    void clear();
}
