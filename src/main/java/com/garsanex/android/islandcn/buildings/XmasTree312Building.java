/*
 * A plain Building subclass; its constructor only passes the map and id up, and nothing is
 * overridden.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The New Year tree of the "xmas_tree_3_12" type.
 */
public class XmasTree312Building extends Building {
    public XmasTree312Building(CityMap map, String id) {
        super(map, id);
    }
}
