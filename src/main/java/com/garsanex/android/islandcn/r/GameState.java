package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.enchant.BaseEnchant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reached through ServiceLocator.getGameState(), which is null before registration and after
 * reset().
 */
public interface GameState {
    int[] getRange(String name, String key);
    int updateValue(String section, Object value);
    boolean hasEnchant(Building building, String name);
    ArrayList<String> getKeys(String name);
    void applyEnchant(Building building, String name, int level);
    void store(Object value);
    int getLevel(String section, String key);
    BaseEnchant getEnchant(String key);
    double getRate(String name, String key);
    int[] getSlotIndexes();
    double getMultiplier(String name, String key);
    void setValue(String key, Object value);
    /**
     * Takes the same data map and RewardCallback pair as DataStore.applyRewards, with an extra
     * reset flag chosen by each caller.
     */
    void loadState(HashMap<String, Object> data, RewardCallback callback, boolean reset);
}
