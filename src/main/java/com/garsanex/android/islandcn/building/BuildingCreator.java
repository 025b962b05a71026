/*
 * Implementations choose the class of the building; LimitedBuildingsFactory, for one, always
 * builds a plain Building.
 */
package com.garsanex.android.islandcn.building;

/**
 * Creates the building of one type for a city map; registered under a building id or a factory
 * name with CityMap.registerFactory.
 */
public interface BuildingCreator {
    Building create(CityMap map, String id);
}
