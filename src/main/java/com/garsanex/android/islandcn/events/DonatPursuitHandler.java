package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.DonatPursuitDialog;

import java.util.HashMap;

/**
 * Donation pursuit: the dialog lists the chests of the options "chests" for the event resource.
 */
public class DonatPursuitHandler extends EventAction implements EventHandler {

	public DonatPursuitHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName2() {
		return "donatPursuit";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_donat_pursuit.png";
	}

	@Override
	public void open() {
		DonatPursuitDialog.show(getSecondsLeft(), options);
	}
}
