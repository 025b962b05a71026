/*
 * Handler 'repairBonus' that lets the player pick a broken building and finishes its construction
 * through the building controller. loadAsync stores the callback, registers a NotifySelectBuilding
 * listener, then opens the shop and posts ActionSelectBuilding with a filter built on canRepair.
 * The first notification with a 'placed' key ends the request: repairBuilding checks the building
 * again, calls finishBuild and fires the callback if it qualifies, then removes the listener and
 * clears its fields.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class RepairBonus implements RewardSource
{
	private NotificationListener selectListener;
	private RewardCallback callback;
	/**
	 * The filter shows the error hint for a rejected building while this is null.
	 */
	private Building selectedBuilding;

	@Override
	public String getName() {
		return "repairBonus";
	}

	@Override
	public void setParam(Object param) {

	}

	@Override
	public void loadAsync(HashMap<String, Object> description, RewardCallback callback) {
		this.callback = callback;

		final BuildPlacementLayer.BuildingFilter filter = new BuildPlacementLayer.BuildingFilter() {
			@Override
			public boolean matches(Building bld) {
				boolean result = RepairBonus.this.canRepair(bld);
				if (result) {
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("repairHint"));
				} else if (selectedBuilding == null) {
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("repairError"));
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
							// The building comes from the notification's 'building' entry. A
							// missing entry arrives as null, and repairBuilding then skips the
							// repair.
							Building building = (Building)info.get("building");
							repairBuilding(building);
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

	private void repairBuilding(Building building) {
		if (building != null && canRepair(building)) {
			BuildingController buildingController = ServiceLocator.getSceneHost().getBuildingRegistry();
			// The callback fires only after finishBuild has run on the chosen building.
			buildingController.finishBuild(building);
			if (callback != null) {
				callback.onComplete();
			}
		}

		// This runs even when the pick did not qualify, so the bonus must be started again to
		// retry.
		NotificationCenter.getInstance().removeListener(selectListener);
		callback = null;
		selectListener = null;
		selectedBuilding = null;
	}

	private boolean canRepair(Building building) {
		boolean result = building.isBroken() && !building.getId().equals("hotel_atlass") &&
				!CompletionCheck.isComplete(building);
		return result;
	}

	@Override
	public int toInt(Object param) {
		return 0;
	}

	@Override
	public HashMap<String, Object> toMap() {
		return null;
	}

	@Override
	public void loadFrom(HashMap<String, Object> state) {

	}

}
