/*
 * Only forwards the map and id to Building; every behaviour comes from the base class.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * Santa's sledge of the sledge event, registered under "sledge_building".
 */
public class SledgeBuilding extends Building {
    public SledgeBuilding(CityMap map, String id) {
        super(map, id);
    }
}
