/*
 * Event handler that sets the game controller's zoom from the event options on status 0 and puts
 * it back to 1 on status 1 or 2; open only opens the bank.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Lucky star: while the event is active, money bought in the bank is multiplied by options
 * "multiplier" (the game controller's zoom factor). Opening the event opens the bank.
 */
public class LuckyStarHandler extends EventAction implements EventHandler {

	public LuckyStarHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "luckyStar";
	}

	@Override
	public void setStatus(int status) {
		if (status == 0) {
			// A missing or non-positive multiplier leaves purchases unchanged.
			float multiplier = CommonUtils.toFloat(options.get("multiplier"));
			// Example: "multiplier" 2.5 sets 2.5, while 0 or a negative value sets 1.
			ServiceLocator.getGameController().setZoom(multiplier > 0 ? multiplier : 1.0f);
		} else if (status == 1 || status == 2) {
			// End and removal both reset the zoom to 1, whatever value was set before.
			ServiceLocator.getGameController().setZoom(1.0f);
		}
	}

	@Override
	public String getIconName() {
		return "events/event_lucky_star.png";
	}

	@Override
	public void open() {
		BankNavigator.open();
	}
}
