/*
 * Returns a plain Building for any id and makes no count or limit check of its own.
 */
package com.garsanex.android.islandcn.building;

/**
 * Creator named by the "factory" field of buildings whose count on the island is limited; the
 * limit itself ("maxcount") is checked when such a building is bought.
 */
public class LimitedBuildingsFactory implements BuildingCreator {
    @Override
    public Building create(CityMap map, String id) {
        return new Building(map, id);
    }
}
