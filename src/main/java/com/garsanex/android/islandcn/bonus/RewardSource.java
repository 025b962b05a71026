/*
 * Defines the contract for the bonus objects BonusFactory creates: loading from a map
 * synchronously or through a RewardCallback, and mapping back.
 */
package com.garsanex.android.islandcn.bonus;

import java.util.HashMap;

public interface RewardSource {

    String getName();
    void loadFrom(HashMap<String, Object> d);
    void loadAsync(HashMap<String, Object> d, RewardCallback callback);
    int toInt(Object o);
    HashMap<String, Object> toMap();
    void setParam(Object param);

}
