package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.bonus.RewardCallback;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementations are reached through ServiceLocator.getDataStore(), which returns null until one
 * is registered and again after ServiceLocator.reset().
 */
public interface DataStore {
    void applyRewards(HashMap<String, Object> data, RewardCallback callback);
    ArrayList<RewardItem> rollRewards(RewardTable table);
    int getCount(String key);
    int getInt(String key);
    int getIndex(String key);
    void setValue(String key, Object value);
    void setList(ArrayList<Object> list);
    /**
     * Same list argument as setList, plus an expiry passed as a long timestamp.
     */
    void setListExpiring(ArrayList<Object> list, long expiresAt);
    void appendList(ArrayList<Object> list);
    void replaceList(ArrayList<Object> list);
    void removeKey(String key);
    int storeValue(String key, Object value);
    int storeString(String key, String value);
    String getString(String key);
}
