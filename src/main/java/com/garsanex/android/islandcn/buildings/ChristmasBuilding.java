/*
 * Adds a completed flag to a multi-stage building and keeps it in the save map under "mCompleted".
 * setCompleted(true) removes the badge, so a completed building never shows one.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.CityMap;

import java.util.HashMap;

/**
 * The building of the Christmas event, finished in stages like any multi-stage building. Once the
 * event award has been taken it is marked completed and shows no badge again.
 */
public class ChristmasBuilding extends MultiStageBuilding {
    private boolean completed;

    public ChristmasBuilding(CityMap map, String id) {
        super(map, id);
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            removeBadge();
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> res = super.toSaveMap();
        res.put("mCompleted", completed);
        return res;
    }

    @Override
    public void loadFromMap(HashMap<String, Object> map) {
        super.loadFromMap(map);
        // Saves from before the award have no "mCompleted" and stay uncompleted.
        if (map.containsKey("mCompleted")) {
            // Loading goes through setCompleted rather than the field, so a completed save also
            // drops the badge again.
            setCompleted((Boolean) map.get("mCompleted"));
        }
    }
}
