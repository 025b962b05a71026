package com.garsanex.android.islandcn.buildings;

/**
 * Exposes a single integer count from whatever implements it.
 */
public interface Countable {

    public int getCount();
}
