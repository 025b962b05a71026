/*
 * Event handler that keeps no state: status changes do nothing, and each tap builds an alert from
 * the options with a buy button and a close button that has no callback.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.dialogs.BankNavigator;

import java.util.HashMap;

/**
 * Bank news: an alert with the options "title" and "text" whose first button opens the bank.
 */
public class BankInfoHandler extends EventAction implements EventHandler {

	public BankInfoHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "bankInfo";
	}

	@Override
	public void setStatus(int status) {
	}

	@Override
	public String getIconName() {
		return "events/event_bank_info.png";
	}

	@Override
	public void open() {
		AlertDialogHelper.show((String) options.get("title"), (String) options.get("text"),
				IslandGameManager.localizeId(R.string.buttonBuyText), new AlertDialogHelper.Callback() {
					@Override
					public void onClick() {
						BankNavigator.open();
					}
				}, IslandGameManager.localizeId(R.string.buttonCloseText), null);
	}
}
