/*
 * Handler 'destroyBonus' that lets the player pick a building to demolish. loadAsync stores the
 * callback and registers a NotifySelectBuilding listener. It then opens the shop and posts
 * ActionSelectBuilding with a filter that accepts only solid buildings and shows a matching hint.
 * On the first notification carrying 'placed', destroyBuilding checks the building and the
 * demolition energy again, asks for confirmation if the building has enchantments, pulls it down
 * and fires the callback once. After that first pick the listener and the selection are cleared,
 * whatever the outcome.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class DestroyBonus implements RewardSource
{
	/**
	 * Kept so destroyBuilding can unregister it after the first pick.
	 */
	private NotificationListener selectListener;
	/**
	 * Holds the callback for the current request. It is set to null after firing, so it runs at
	 * most once.
	 */
	private RewardCallback callback;
	/**
	 * Holds the first building the filter accepted. While it is null, a rejected building shows
	 * the error hint. After that, rejected buildings show no new hint.
	 */
	private Building selectedBuilding;

	@Override
	public String getName() {
		return "destroyBonus";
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
				boolean result = DestroyBonus.this.canDestroy(bld);
				if (result) {
					selectedBuilding = bld;
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("destroyHint"));
				} else if (selectedBuilding == null) {
					IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("destroyError"));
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
					// Only a map with a 'placed' key counts as a final pick. Other notifications
					// leave the listener registered.
					boolean selected = info.containsKey("placed");
					if (selected) {
						Building building = (Building)info.get("building");
						destroyBuilding(building);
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

				// The filter is sent as the notification's data, for the receiver to test
				// candidate buildings against.
				NotificationCenter.getInstance().postNotification("ActionSelectBuilding", null, filter);
			}
		});

	}

	private void destroyBuilding(Building building) {
		if (building != null && canDestroy(building)) {
			final BuildingController buildingController = ServiceLocator.getSceneHost().getBuildingRegistry();
			// Without enough energy nothing is demolished and the callback never fires, but the
			// listener is still removed below.
			if (buildingController.hasEnergyForDemolition(building)) {
				if (building.getEnchantNames().size() > 0) {
					// Ask for confirmation before destroying an enchanted building
					String text = IslandGameManager.localizeId(R.string.destroy_building_with_enchant_alert);
					String title = IslandGameManager.localizeId(R.string.warningTitleText);
					String okText = IslandGameManager.localizeId(R.string.buttonYesText);
					String cancelText = IslandGameManager.localizeId(R.string.buttonNoText);
					final Building buildingToDestroy = building;
					// Cancel passes null as its action, so declining leaves the building standing
					// and the callback uncalled.
					AlertDialogHelper.show(title, text, okText, new AlertDialogHelper.Callback() {
						@Override
						public void onClick() {
							buildingController.pullDown(buildingToDestroy);
							if (callback != null) {
								callback.onComplete();
							}
							callback = null;
						}
					}, cancelText, null);
				} else {
					buildingController.pullDown(building);
					if (callback != null) {
						callback.onComplete();
					}
					callback = null;
				}
			}
		}

		// This runs on every path, so a single placed notification ends the request whether or not
		// anything was destroyed.
		NotificationCenter.getInstance().removeListener(selectListener);
		selectListener = null;
		selectedBuilding = null;
	}

	private boolean canDestroy(Building building) {
		return building.isSolid();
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
