/*
 * Handler 'economyBonus' that keeps the latest description map as its state and reports its
 * 'value' as a percentage. loadAsync stores the map, shows an info dialog with that percentage and
 * fires the callback at once. toMap and loadFrom save and restore the same map. setParam clears
 * it, after which toInt returns 0.
 */
package com.garsanex.android.islandcn.bonus;

import android.content.res.Resources;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;

import java.util.HashMap;

public class EconomyBonus implements RewardSource
{
	private HashMap<String, Object> bonusData;

	public EconomyBonus() {
	}

	@Override
	public String getName() {
		return "economyBonus";
	}

	@Override
	public void setParam(Object param) {
		bonusData = null;
	}

	@Override
	public void loadAsync(HashMap<String, Object> description, RewardCallback callback) {
		bonusData = description;
		int value = toInt(null);

		Resources res = org.cocos2d.g.c.g().b().getResources();
		AlertDialogHelper.show(res.getString(R.string.infoTitleText), String.format(res.getString(R.string.economyBonusDesc), value), res.getString(R.string.buttonOkText), null);

		if (callback != null) {
			callback.onComplete();
		}
	}

	@Override
	public int toInt(Object param) {
		// 'value' must be a Double. For example, 0.15 gives Math.round(15.0) = 15, and 0.125 gives
		// Math.round(12.5) = 13.
		return bonusData == null ? 0 : (int)Math.round(((Double)bonusData.get("value"))*100);
	}

	@Override
	public HashMap<String, Object> toMap() {
		return bonusData;
	}

	@Override
	public void loadFrom(HashMap<String, Object> state) {
		if (state != null) {
			// A null state keeps the data already held.
			bonusData = state;
		}
	}

}
