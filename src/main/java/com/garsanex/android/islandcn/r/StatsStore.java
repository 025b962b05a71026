package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reached through ServiceLocator.getStatsStore(), which is null until registered.
 */
public interface StatsStore {
    /**
     * Cell keys are boxed Long, so a null key compiles here and in addCell.
     */
    void removeCell(Long cellKey);
    void setLevel(int level);
    void track(String key);
    boolean isTracked(Building building);
    void addCell(Long cellKey);
    int getStat(String key, boolean lookup);
    ArrayList<HashMap<String, Object>> getRecords();
    ArrayList<HashMap<String, Object>> getEntries();
    int getCount();
    void markBuilding(Building building, boolean flag);
    void addAction(WarehouseCellAction action);
    void untrack(Building building);
}
