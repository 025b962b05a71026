/*
 * Event handler for St Patrick's day; open gives the seconds left and the key "patricks_day" to
 * the holiday progress widget, and status changes keep no state.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.HolidayProgressWidget;

import java.util.HashMap;

/**
 * St Patrick's day: progress window driven by config/event_forms/patricks_day.plist.
 */
public class PatricksDayHandler extends EventAction implements EventHandler {

	public PatricksDayHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "patricks_day";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_patricks_day.png";
	}

	@Override
	public void open() {
		// The key is the same string getName returns, so both must change together.
		HolidayProgressWidget.show(getSecondsLeft(), "patricks_day");
	}
}
