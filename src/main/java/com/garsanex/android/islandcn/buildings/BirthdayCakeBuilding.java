/*
 * A separate class with no behaviour of its own; everything, saving included, is inherited from
 * Building.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The birthday cake of the "birthday_cake2" type.
 */
public class BirthdayCakeBuilding extends Building {
    public BirthdayCakeBuilding(CityMap map, String id) {
        super(map, id);
    }
}
