/*
 * Keeps named packs, each with an end time in seconds, in a map keyed by name. Packs are added
 * with an explicit end, with a duration from now, or in bulk by resetPacks. The callback passed in
 * the constructor runs removeExpiredPacks, and loadPacks and savePacks convert the map to and from
 * a list of PackEntry maps.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.TimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PackManager {
    HashMap<String, Object> packs = new HashMap<String, Object>();

    public PackManager() {
        org.cocos2d.a.d_2.a().a(new org.cocos2d.a.f_2() {
            @Override
            public void a(float dt) {
                removeExpiredPacks();
            }
        }, this, 10f, false);
    }

    public void addPack(PackEntry entry) {
        // An existing entry with the same name and timeEnd is kept; any other timeEnd overwrites
        // it, even an earlier one.
        if (!(packs.containsKey(entry.getName()) && ((PackEntry) packs.get(entry.getName())).getTimeEnd() == entry.getTimeEnd()))
            packs.put(entry.getName(), entry);
    }

    public void addPackUntil(String name, int timeEnd) {
        PackEntry e = new PackEntry();
        e.setName(name);
        e.setTimeEnd(timeEnd);
        addPack(e);
    }

    public void addPackForDuration(String name, int duration) {
         // Duration 0 uses the same fixed end time that resetPacks uses; otherwise e.g. duration
         // 600 at time 1000 ends at 1600, cast to int.
         addPackUntil(name, (duration==0) ? (1893456000) : ((int) (duration+ TimeManager.getTime())));
    }

    public void removePack(String name) {
        packs.remove(name);
    }

    public boolean hasPack(String name) {
        // A null name counts as present.
        if (name==null)
            return true;
        return packs.keySet().contains(name);
    }

    /**
     * Only timeEnd strictly below now expires, so a pack ending exactly now survives that pass;
     * names are gathered first and removed after the loop so the map is not changed while
     * iterating.
     */
    public void removeExpiredPacks() {
        ArrayList<String> toRemove = null;
        for (String curname: packs.keySet()) {
            int timeEnd = ((PackEntry)packs.get(curname)).getTimeEnd();
            if (timeEnd < TimeManager.getTime()) {
                if (toRemove==null)
                    toRemove = new ArrayList<String>();
                toRemove.add(curname);
            }
        }

        if (toRemove==null || toRemove.size()==0)
            return;

        for (String curname: toRemove)
            packs.remove(curname);
    }

    @SuppressWarnings("unchecked")
    public void loadPacks(HashMap<String, Object> loadData) {
        // Expects a "packs" list of maps holding a String name and an Integer timeEnd.
        ArrayList<Object> packsData = (ArrayList<Object>)loadData.get("packs");

        packs.clear();

        for (Object obj: packsData) {
            PackEntry e = new PackEntry();
            e.loadFromMap((HashMap<String, Object>)obj);
            addPack(e);
        }
    }

    public HashMap<String, Object> savePacks() {
        ArrayList<Object> packsData = new ArrayList<Object>();
        Set<String> keys = packs.keySet();
        for (String key: keys) {
            PackEntry e = (PackEntry) packs.get(key);
            packsData.add(e.toMap());
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("packs", packsData);

        return result;
    }

    public void clearPacks() {
        packs.clear();
    }

    public void resetPacks(ArrayList<String> registeredPacks) {
        packs.clear();
        if (registeredPacks == null)
            return;

        // Each registered name yields a buildings_ and a resources_ pack, both with the fixed end
        // time.
        for (String curName: registeredPacks) {
            addPackUntil(String.format("%s%s", "buildings_", curName), 1893456000);
            addPackUntil(String.format("%s%s", "resources_", curName), 1893456000);
        }
   }
}
