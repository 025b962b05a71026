/*
 * Handles "resetTimeCheat" by clearing the time manager's cheats, then resetting every staff group
 * and all last-add times, the counter source and the game controller's last marathon. It always
 * returns true.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.PersonController;

import java.util.HashMap;

public class ResetTimeCheatActionHandler implements ActionManager.ActionHandler {

	@Override
	public String getActionName() {
		return "resetTimeCheat";
	}

	@Override
	public boolean execute(HashMap<String, Object> params) {
		TimeManager timeManager = TimeManager.getInstance();
		
		timeManager.resetCheats();
		
		PersonController staffManager = ServiceLocator.getSceneHost().getStaffManager();
			
		staffManager.resetAllGroups();			
		staffManager.resetAllLastAddTimes();		
		ServiceLocator.getCounterSource().reset();
		ServiceLocator.getGameController().resetLastMarathon();
		
		return true;
	}	
}
