package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.StoreUpdateDialog;

import java.util.HashMap;

/**
 * Store update offer: shows the update dialog with the time left until the event ends.
 */
public class StoreUpdateHandler extends EventAction implements EventHandler {

	public StoreUpdateHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName2() {
		return "storeUpdate";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_store_update.png";
	}

	@Override
	public void open() {
		StoreUpdateDialog.show(getSecondsLeft());
	}
}
