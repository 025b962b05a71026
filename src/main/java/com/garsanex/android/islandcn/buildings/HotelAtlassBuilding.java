/*
 * A plain Building subclass whose constructor only hands the map and id to the base class; it
 * overrides nothing.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The Atlas hotel, registered under "hotel_atlass"; a main building of the island, never collected or repaired through the usual paths.
 */
public class HotelAtlassBuilding extends Building {
    public HotelAtlassBuilding(CityMap map, String id) {
        super(map, id);
    }
}
