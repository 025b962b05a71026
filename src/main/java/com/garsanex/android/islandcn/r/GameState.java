/*
 * Enchant and effect lookups, reached through ServiceLocator.getGameState(), which is null until
 * setGameState runs and again after reset(). Effects are keyed by name and queried against a
 * resources string for slots, summed values, probabilities and bonus names.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.enchant.BaseEnchant;

import java.util.ArrayList;
import java.util.HashMap;

public interface GameState {
    BaseEnchant getEffect(String key);
    void applyEffect(HashMap<String, Object> params, RewardCallback callback, boolean initOnly);
    int getEffectValue(String effectName, Object param);
    void applyResource(String resource, Object param);
    void notifyEffects(Object building);
    void applyEnchantEffect(Building building, String resource, int pos);
    /**
     * Returns the slot array itself, while getSlotsCount returns only how many there are for the
     * same resources and effect name.
     */
    int[] getSlots(String resources, String effectName);
    int getSlotsCount(String resources, String effectName);
    double sumValue(String resources, String effectName);
    double getProbability(String resources, String effectName);
    ArrayList<String> getBonusNames(String resources);
    boolean hasMatchingBonus(Building building, String name);
    int[] getSlotIndexes();
}
