/*
 * Event handler for the birthday event; open hands the seconds left, from the inherited
 * getSecondsLeft, and the form key "birthday13" to the holiday progress window.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.HolidayProgressDialog2;

import java.util.HashMap;

/**
 * Birthday event: progress window driven by config/event_forms/birthday13.plist.
 */
public class Birthday13Handler extends EventAction implements EventHandler {

	public Birthday13Handler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "birthday13";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_birthday13.png";
	}

	@Override
	public void open() {
		// The key given here is the same string getName returns, so both must change together.
		HolidayProgressDialog2.show(getSecondsLeft(), "birthday13");
	}
}
