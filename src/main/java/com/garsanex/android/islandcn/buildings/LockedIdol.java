/*
 * Building that, while locked, reports no profit and no bonuses and saves itself with a fresh
 * state start time and a zero status.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;

import java.util.ArrayList;
import java.util.HashMap;

public class LockedIdol extends Building
{
	private boolean locked;

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public LockedIdol(CityMap city, String type)
	{
		super(city, type);
	}

	@Override
	public HashMap<String, Object> toSaveMap()
	{
		// While locked in state 3, the state start time is set to the current time and status to 0
		// before the superclass builds the save map.
		if (locked && getState() == 3)
		{
			stateStartTime = TimeManager.getTime();
			status = 0;
		}
		return super.toSaveMap();
	}

	@Override
	public int getAccumulatedProfit()
	{
		return locked ? 0 : super.getAccumulatedProfit();
	}

	@Override
	public boolean isWaitingForWarehouse()
	{
		return super.isWaitingForWarehouse();
	}

	@Override
	public ArrayList<Object> getBonuses()
	{
		return locked ? null : super.getBonuses();
	}
}
