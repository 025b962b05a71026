/*
 * Handler 'extendWarehouse' that adds the description's 'value' to the stats store's capacity and
 * then fires the callback. A null description or a missing value does nothing, and the callback is
 * not called. The handler keeps no state between calls.
 */
package com.garsanex.android.islandcn.bonus;

import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class WarehouseBonus implements RewardSource
{
	@Override
	public String getName() {
		return "extendWarehouse";
	}

	@Override
	public void setParam(Object param) {

	}

	@Override
	public void loadAsync(HashMap<String, Object> description, RewardCallback callback) {
		if (description != null) {
			// 'value' must be stored as an Integer. The cast fails on other number types such as
			// Double.
			Integer amount = (Integer)description.get("value");
			if (amount != null) {
				ServiceLocator.getStatsStore().addCapacity(amount);

				if (callback != null) {
					callback.onComplete();
				}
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
