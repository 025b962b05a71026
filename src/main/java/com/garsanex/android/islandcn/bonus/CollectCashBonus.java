/*
 * Handler 'collectCashBonus' that asks the building controller to run a collection at once. An
 * 'option' of 'waitForCash' selects mode 1, and anything else, including no option, selects mode
 * 2. The callback fires only when runCollect reports success. The handler keeps no state, so toInt
 * returns 0 and toMap returns null.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class CollectCashBonus implements RewardSource
{
	@Override
	public String getName() {
		return "collectCashBonus";
	}

	@Override
	public void setParam(Object param) {

	}

	@Override
	public void loadAsync(HashMap<String, Object> description, RewardCallback callback) {
		BuildingController buildingController = ServiceLocator.getSceneHost().getBuildingRegistry();
		String bonusOption = (String)description.get("option");

		boolean collected = buildingController.runCollect(bonusOption != null && bonusOption.equals("waitForCash") ? 1 : 2);

		if (collected) {
			if (callback != null) {
				callback.onComplete();
			}
		}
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
