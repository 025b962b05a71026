/*
 * Handles "resetFlags" by converting the "flags" parameter with CommonUtils.toInt and passing it
 * to the session's removeFlag. It returns false in every case.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

public class ResetFlagsActionHandler implements ActionManager.ActionHandler {

	@Override
	public String getActionName() {
		return "resetFlags";
	}

	@Override
	public boolean execute(HashMap<String, Object> params) {
		
		int flags = CommonUtils.toInt(params.get("flags"));
		
		ServiceLocator.getSessionInfo().removeFlag(flags);

		return false;
	}	
}
