/*
 * Bonus and buff bookkeeping, reached through ServiceLocator.getDataStore(), which is null until
 * setDataStore runs and again after reset(). Bonuses are read by string name, and buff lists go in
 * as untyped ArrayList<Object> through separate active and pending add and remove calls.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataStore {
    void applyBonus(HashMap<String, Object> data, RewardCallback callback);
    int getHandlerValue(String name, Object data);
    void resetHandlerValue(String name, Object data);
    ArrayList<RewardItem> grantRewards(RewardTable rewards);
    String getBonusParam(String bonus);
    int getBonusValue(String bonus);
    void applyGlobalEffects(String bonusParam);
    /**
     * Only the active side takes a duration; pending buffs are added without one.
     */
    void activateBonuses(ArrayList<Object> buffs, long duration);
    void addPendingBonuses(ArrayList<Object> buffs);
    void removeActiveBonuses(ArrayList<Object> buffs);
    void removePendingBonuses(ArrayList<Object> buffs);
    int getActiveBonusTotal(String bonusParam);
    int getActiveBonusTotalByType(String bonusParam, String type);
    int getPendingBonusTotal(String bonusParam);
}
