/*
 * Fills a city map from a data map: first the buildings, then road segments gathered into one
 * MoveTask and placed together, then scattered plants.
 */
package com.garsanex.android.islandcn.loader;

import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

import java.util.ArrayList;
import java.util.HashMap;

public class BuildingLoader {
	private CityMap world;
	HashMap<String, Object> data;
	
	public BuildingLoader(CityMap world, HashMap<String, Object> data) {
		this.world = world;
		this.data = data;
	}

	/**
	 * With noDuplicates, buildings whose type is already on the map are skipped and roads are not
	 * loaded at all.
	 */
	public void loadBuildings(boolean noDuplicates)
	{
		ArrayList<HashMap<String,Object>> buildings = (ArrayList<HashMap<String,Object>>)data.get("buildings");
		if(buildings != null)
			for(HashMap<String,Object> building : buildings) {
				loadBuilding(building, noDuplicates);
			}

		if (!noDuplicates) {
			ArrayList<HashMap<String,Object>> roads = (ArrayList<HashMap<String,Object>>)data.get("roads");
			if(roads != null) {
				MoveTask task = new MoveTask();
				for(HashMap<String,Object> road : roads) {
					loadRoad(task, road);
				}
				// Every road segment is placed in one call after all have been collected.
				world.getRoads().placeRoads(task);
			}
		}

		// "plants_count" must be present, since a missing key fails on unboxing.
		int plantsCount = (Integer)data.get("plants_count");
		world.scatterBuildings(plantsCount);
	}

	private void loadBuilding(HashMap<String, Object> data, boolean onlyNew) {
		String type = (String)data.get("name");

		Integer x = (Integer)data.get("x");
		Integer y = (Integer)data.get("y");
		String status = (String)data.get("state");
		
		// In this mode a building is skipped whenever one of its type name is already present.
		if ((world.getBuildingList().findById(type) != null) && onlyNew)
			return;
		
		Building building = world.createBuilding(type);		
		// x and y are unboxed here, so both must be present.
		building.setPosition(x, y);
		
		world.addObject((MapBuilding) building);
		
		// Status text becomes a state only when given; otherwise the building keeps the state it
		// was created with.
		if(status != null)
			building.setState(Building.parseStatus(status));
	}
	
	private static void loadRoad(MoveTask task, HashMap<String, Object> data) {
		String type = (String)data.get("type");

		// The "type" key is required; types other than vertical or horizontal add no segment.
		if(type.equals("vertical")) {
			Integer x = (Integer)data.get("x");
			Integer y1 = (Integer)data.get("y1");
			Integer y2 = (Integer)data.get("y2");
			
			task.addVertical(x, y1, y2);
		}
		else if(type.equals("horizontal")) {
			Integer y = (Integer)data.get("y");
			Integer x1 = (Integer)data.get("x1");
			Integer x2 = (Integer)data.get("x2");
			
			task.addHorizontal(y, x1, x2);
		}
	}
}
