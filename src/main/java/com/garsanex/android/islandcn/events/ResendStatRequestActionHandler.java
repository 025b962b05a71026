/*
 * Handles "resendStatRequest" by passing the "metrics" list to the network sender's retrying send.
 */
package com.garsanex.android.islandcn.events;

import android.util.Log;

import com.garsanex.android.common.ActionManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ResendStatRequestActionHandler implements ActionManager.ActionHandler {

	@Override
	public String getActionName() {
		return "resendStatRequest";
	}

	@Override
	public boolean execute(HashMap<String, Object> params) {
		if(params == null)
			return false;
		
		// Without a "metrics" key an empty list is sent. A value that is not an ArrayList fails
		// the cast, is logged, and returns false without sending anything.
		ArrayList<String> metrics = new ArrayList<String>();
		if(params.containsKey("metrics")) {
			try {
				metrics = (ArrayList<String>)params.get("metrics");
			} catch (Exception e) {
				Log.e("ERROR", "ResendStatRequestActionHandler: can't get metrics");
				e.printStackTrace();
				return false;
			}
			
		}
		
		ServiceLocator.getNetworkSender().sendWithRetry("s", true, metrics);
		
		return true;
	}	
}
