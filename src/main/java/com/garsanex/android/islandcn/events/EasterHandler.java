/*
 * Event handler for Easter: open looks the event up again and passes its start, its end and the
 * options to the holiday progress window under the key "easter".
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.HolidayProgressDialog;

import java.util.HashMap;

/**
 * Easter: progress window driven by config/event_forms/easter.plist. The options may disable its
 * building or resource buttons.
 */
public class EasterHandler extends EventAction implements EventHandler {

	public EasterHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "easter";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_easter.png";
	}

	@Override
	public void open() {
		GameEvent event = eventManager.getEvent(eventId);
		// The activation time is divided by 1000 before it is passed, while the end time is passed
		// as is.
		HolidayProgressDialog.show(event.getActivationTime() / 1000, event.getTimeEnd(), "easter", options);
	}
}
