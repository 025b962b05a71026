/*
 * Holds one pack's name and end time, and converts it to and from a map with "name" and "timeEnd"
 * keys as PackManager saves and loads packs.
 */
package com.garsanex.android.islandcn;

import java.util.HashMap;

public class PackEntry {
    String name;
    int timeEnd;

    public PackEntry() {
    }

    public void loadFromMap(HashMap<String, Object> packData) {
        name = (String)packData.get("name");
        // timeEnd must be stored as an Integer; null or another number type fails the cast.
        timeEnd = (Integer)packData.get("timeEnd");
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", name);
        result.put("timeEnd", timeEnd);
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeEnd(int timeEnd) {
        this.timeEnd = timeEnd;
    }

    public String getName() {
        return name;
    }

    public int getTimeEnd() {
        return timeEnd;
    }
}
