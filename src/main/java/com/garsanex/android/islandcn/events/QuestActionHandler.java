/*
 * Handles the "questAction" action by mapping a numeric "act" to a friend-list quest call: 0
 * starts the named quest, 1 completes it and 2 fails it.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class QuestActionHandler implements ActionManager.ActionHandler {

	@Override
	public String getActionName() {
		return "questAction";
	}

	@Override
	public boolean execute(HashMap<String, Object> params) {
		boolean handled = false;
		
		if(params.containsKey("act") && params.containsKey("quest")) {
			int act = CommonUtils.toInt(params.get("act"));			
			String quest = (String)params.get("quest");
			// The action counts as handled once both keys are present, even when "act" is unknown
			// and only an error is logged. A missing key returns false.
			handled = true;
			
			switch(act) {
				case 0:
					ServiceLocator.getFriendList().startQuest(quest);	
					break;
				case 1:
					ServiceLocator.getFriendList().completeQuest(quest);
					ServiceLocator.getFriendList().updateQuest(quest);
					break;
				case 2:
					ServiceLocator.getFriendList().failQuest(quest);
					ServiceLocator.getFriendList().updateQuest(quest);
					break;
				default: 
					Log.e("QuestActionActionHandler", "No such action " + act + "for quest " + quest);
					break;
			}			
		}
		
		return handled;
	}	
}
