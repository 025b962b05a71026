/*
 * Builds a city map on a grid layer, for the player's own view or a friend's view.
 */
package com.garsanex.android.islandcn.loader;

import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.building.CityMap;

public interface BuildingFactory {
	CityMap create(GridLayer layer, boolean isFriendsView);
}
