/*
 * Event handler for March 8 that keeps no state; each tap builds the countdown window from
 * getSecondsLeft alone, so the options are never read.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.CountdownDialog;

import java.util.HashMap;

/**
 * March 8 event: opens its countdown window.
 */
public class March8Handler extends EventAction implements EventHandler {

	public March8Handler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "march8";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_march8.png";
	}

	@Override
	public void open() {
		// The seconds are read when the player taps, not when the event starts.
		CountdownDialog.show(getSecondsLeft());
	}
}
