/*
 * Building warehouse, reached through ServiceLocator.getStatsStore(), which is null until
 * setStatsStore runs and again after reset(). Stored buildings come back as lists of untyped maps,
 * split into ordinary and special objects. Placing a building out of storage goes through
 * startPlacing and then confirmPlacing, both keyed by a Long unique id.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;

import java.util.ArrayList;
import java.util.HashMap;

public interface StatsStore {
    int getCount();
    ArrayList<HashMap<String, Object>> getObjects();
    ArrayList<HashMap<String, Object>> getSpecialObjects();
    void buyCell(WarehouseCellAction action);
    void addCapacity(int c);
    boolean canPlace(Building building);
    void storeBuilding(Building b);
    void moveOutOfWarehouse(Building building, boolean showHint);
    void startPlacing(Long uniq);
    void confirmPlacing(Long uniq);
    int countBuildings(String id, boolean special);
    void setRemoveCertificate(String unlockId);
}
