/*
 * Building catalogue data, reached through ServiceLocator.getStorageRegistry(): sets of names by
 * category and currency, item lists, and per-building data maps looked up by name.
 */
package com.garsanex.android.islandcn.r;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface StorageRegistry {
    Set<String> getBuildingNames();
    Set<String> getPlantNames();
    Set<String> getMoney1Buildable();
    Set<String> getMoney2Buildable();
    ArrayList<Object> getItems();
    ArrayList<Object> getGiftBackItems();
    HashMap<String, Object> getBuilding(String name);
    void clear();
    boolean isNew(String name);
    int getMoney2Price(String name);
    ArrayList<Object> getUnlockGroups();
}
