/*
 * Tracks opened zones as a list of names; unlockZone adds each name only once. save writes a copy
 * of the list under "zones", and load replaces the list from such a map.
 */
package com.garsanex.android.islandcn.building;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The zones of the island that have been opened. Stored in the profile under "expand".
 */
public class ExpansionState {
    private ArrayList<String> zones = new ArrayList<String>();

    public void init() {
        zones.clear();
    }

    public void reset() {
        init();
    }

    public void unlockZone(String zone) {
        if (!zones.contains(zone)) {
            zones.add(zone);
        }
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("zones", new ArrayList<String>(zones));
        return data;
    }

    public void load(HashMap<String, Object> data) {
        // Loading clears first, so null data, or data without a zones list, leaves no zone open;
        // each entry becomes text through String.valueOf.
        init();
        if (data != null && data.get("zones") instanceof ArrayList) {
            for (Object zone : (ArrayList<Object>) data.get("zones")) {
                zones.add(String.valueOf(zone));
            }
        }
    }
}
