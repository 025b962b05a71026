/*
 * Holds the special chest's schedule and the regions it may use. init clears both, openRegion adds
 * a region once, and respawn sets new appear and expire times from the config. save and load move
 * this state to and from a map. load always resets first, so when saved data has no regions list
 * the list stays empty.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The special chest of the island: the regions it may float in and when it appears and sinks
 * again (seconds of TimeManager.getTime(); 0 while none is due). Stored in the profile under
 * "chests_new".
 */
public class ChestManager {
    private ArrayList<Integer> regions = new ArrayList<Integer>();
    private long appearTime;
    private long expireTime;

    /**
     * A new game has no special chest and no region open for it.
     */
    public void init() {
        regions.clear();
        appearTime = 0;
        expireTime = 0;
    }

    public void reset() {
        init();
    }

    public void openRegion(int region) {
        if (!regions.contains(region)) {
            // Opening the same region twice leaves a single entry.
            regions.add(region);
        }
    }

    /**
     * Plans the next chest: it appears chestAppearDelay seconds from now and floats for
     * chestLifeTime seconds (both from the config).
     */
    public void respawn() {
        // The expiry is counted from the appear time, not from now: delay 600 and life 300 at time
        // 1000 give appear 1600 and expire 1900.
        appearTime = (long) TimeManager.getTime() + CommonUtils.toLong(ServiceLocator.getValueProvider().getValue("chestAppearDelay"));
        expireTime = appearTime + CommonUtils.toLong(ServiceLocator.getValueProvider().getValue("chestLifeTime"));
    }

    public long getAppearTime() {
        return appearTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The list is copied, so later openRegion calls do not change a map that has already been
        // saved.
        data.put("regions", new ArrayList<Integer>(regions));
        data.put("appearTime", appearTime);
        data.put("expireTime", expireTime);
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
                // Each entry goes through CommonUtils.toInt rather than a cast to Integer.
                for (Object region : (ArrayList<Object>) data.get("regions")) {
                    regions.add(CommonUtils.toInt(region));
                }
            }
            appearTime = CommonUtils.toLong(data.get("appearTime"));
            expireTime = CommonUtils.toLong(data.get("expireTime"));
        }
    }
}
