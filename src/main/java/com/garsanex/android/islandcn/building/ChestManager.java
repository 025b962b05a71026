package com.garsanex.android.islandcn.building;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Saved state of the island's chests: the regions chests may appear in and when they last
 * respawned. Stored in the profile under "chests_new".
 */
public class ChestManager {
    private ArrayList<Integer> regions = new ArrayList<Integer>();
    private long respawnTime;

    /**
     * A new game starts with chests in region 0 only.
     */
    public void init() {
        regions.clear();
        regions.add(0);
        respawnTime = System.currentTimeMillis() / 1000L;
    }

    public void reset() {
        init();
    }

    public void openRegion(int region) {
        if (!regions.contains(region)) {
            regions.add(region);
        }
    }

    public void respawn() {
        respawnTime = System.currentTimeMillis() / 1000L;
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("regions", new ArrayList<Integer>(regions));
        data.put("respawnTime", respawnTime);
        return data;
    }

    /**
     * Anything but saved chest data leaves the state of a new game.
     */
    public void load(Object saved) {
        init();
        if (saved instanceof HashMap) {
            HashMap<String, Object> data = (HashMap<String, Object>) saved;
            if (data.get("regions") instanceof ArrayList) {
                regions.clear();
                for (Object region : (ArrayList<Object>) data.get("regions")) {
                    regions.add(((Number) region).intValue());
                }
            }
            if (data.get("respawnTime") instanceof Number) {
                respawnTime = ((Number) data.get("respawnTime")).longValue();
            }
        }
    }
}
