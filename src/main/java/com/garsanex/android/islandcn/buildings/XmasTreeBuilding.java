/*
 * Adds no behaviour of its own: the constructor forwards the map and id to Building.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The New Year tree, registered under "xmas_tree_3".
 */
public class XmasTreeBuilding extends Building {
    public XmasTreeBuilding(CityMap map, String id) {
        super(map, id);
    }
}
