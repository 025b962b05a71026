/*
 * Adds no behaviour to Building; it gives the basket its own class and passes the map and id
 * straight through.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The birthday basket, registered under "birthday_basket".
 */
public class BirthdayBasketBuilding extends Building {
    public BirthdayBasketBuilding(CityMap map, String id) {
        super(map, id);
    }
}
