/*
 * Single-method callback type taken by RewardSource.loadAsync.
 */
package com.garsanex.android.islandcn.bonus;

public interface RewardCallback {
    void onComplete();
}
