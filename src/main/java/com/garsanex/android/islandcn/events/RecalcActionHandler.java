/*
 * Handles the "recalc" action by reading an "items" list: "staff" refreshes staff and bank, and
 * "energy" refreshes electricity.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RecalcActionHandler implements ActionManager.ActionHandler {

	@Override
	public String getActionName() {
		return "recalc";
	}

	@Override
	public boolean execute(HashMap<String, Object> options) {
		if (options != null) {
			ArrayList<String> parameters = (ArrayList<String>) options.get("items");

			if (parameters != null) {
				GameController gc = ServiceLocator.getGameController();
				
				if (parameters.contains("staff"))
					gc.updateStaffAndBank();

				if (parameters.contains("energy"))
					gc.updateElectricity();

			}
		}
		// Returns true even when options or the list is missing, so the action counts as handled
		// either way.
		return true;
	}

}
