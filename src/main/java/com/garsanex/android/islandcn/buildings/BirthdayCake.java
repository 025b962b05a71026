/*
 * Passes the map and id straight to Building and changes nothing, so the cake acts as any plain
 * building.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

/**
 * The birthday cake of the first island part, registered under "birthday_cake".
 */
public class BirthdayCake extends Building {
    public BirthdayCake(CityMap map, String id) {
        super(map, id);
    }
}
