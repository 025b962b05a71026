/*
 * Handler 'profitBonus' that lets the player pick one eligible building and records the
 * description's 'value' against that building's unique id. loadAsync stores the description and
 * callback, listens for NotifySelectBuilding, then posts ActionSelectBuilding with a filter built
 * on canProfit. The id-to-value map is the handler's saved state through toMap and loadFrom. toInt
 * turns a building's entry into a percentage, and setParam removes the entry.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.building.Building;

import java.util.HashMap;

public class ProfitBonus implements RewardSource
{
	/**
	 * Holds the description from the latest loadAsync. recordProfit reads its 'value', so it must
	 * be set before a pick arrives.
	 */
	private HashMap<String, Object> bonusData;
	private NotificationListener selectListener;
	private RewardCallback callback;
	private Building selectedBuilding;
	// Bonus value per building, keyed by the building's unique id
	private HashMap<String, Object> profitByBuilding = new HashMap<String, Object>();

	public ProfitBonus() {
	}

	@Override
	public String getName() {
		return "profitBonus";
	}

	@Override
	public void setParam(Object param) {
		if (param instanceof Building) {
			// Keys are the unique id as a String, the same form that toInt and recordProfit use.
			String uniqueId = String.valueOf(((Building) param).getUniqueId());
			profitByBuilding.remove(uniqueId);
		}
	}

	@Override
	public void loadAsync(HashMap<String, Object> description, RewardCallback callback) {
		bonusData = description;
		this.callback = callback;

		final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
			@Override
			public boolean matches(Building bld) {
				boolean result = ProfitBonus.this.canProfit(bld);
				if (result) {
					selectedBuilding = bld;
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("profitHint"));
				} else if (selectedBuilding == null) {
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("profitError"));
				}
				return result;
			}
		};

		selectListener = new NotificationListener("NotifySelectBuilding")
		{
			@Override
			public void onNotification(Object sender, Object param)
			{
				HashMap<String, Object> info = (HashMap<String, Object>)param;
				if (info != null) {
					boolean selected = info.containsKey("placed");
					if (selected) {
						Building building = (Building)info.get("building");
						recordProfit(building);
					}
				}
			}
		};
		NotificationCenter.getInstance().addListener(selectListener);

		org.cocos2d.g.c.g().d().a(new Runnable() {
			@Override
			public void run() {
				IslandScene.getInstance().getShop().setVisible(true);
				IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("selectBuildingHint"));

				NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
			}
		});
	}

	@Override
	public int toInt(Object param) {
		int result = 0;
		if (param instanceof Building) {
			String uniqueId = String.valueOf(((Building) param).getUniqueId());
			if (profitByBuilding.containsKey(uniqueId)) {
				// Entries are read as Number, so any numeric type restored by loadFrom works. For
				// example, 0.2 gives 20, and a building with no entry gives 0.
				double profit = ((Number)profitByBuilding.get(uniqueId)).doubleValue();
				result = (int)Math.round(profit*100);
			}
		}

		return result;
	}

	@Override
	public HashMap<String, Object> toMap() {
		return profitByBuilding;
	}

	@Override
	public void loadFrom(HashMap<String, Object> state) {
		if (state != null) {
			// The restored map replaces the live one. A null state keeps the current entries.
			profitByBuilding = state;
		}
	}

	private boolean canProfit(Building building) {
		boolean result = building.getState() == 3 &&
				building.getProfit() > 0 && !building.usesPiastres() &&
				!CompletionCheck.isComplete(building);
		return result;
	}

	private void recordProfit(Building building) {
		if (building != null && canProfit(building)) {
			// Picking the same building again overwrites its earlier value instead of adding to
			// it.
			profitByBuilding.put(String.valueOf(building.getUniqueId()), bonusData.get("value"));
			if (callback != null) {
				callback.onComplete();
			}
		}

		// Cleanup runs whether or not the building qualified, so one placed notification ends the
		// request.
		NotificationCenter.getInstance().removeListener(selectListener);
		callback = null;
		selectListener = null;
		selectedBuilding = null;
	}

}
