/*
 * Opens the Valentine window with the seconds left and the event's start and end times. Each time
 * it opens, the event is looked up from the event manager by this handler's id.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.ValentineWindow;

import java.util.HashMap;

/**
 * Valentine's day: the window counts down the time left; start and end are in seconds.
 */
public class ValentineDayHandler extends EventAction implements EventHandler {

	public ValentineDayHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "valentine_day";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_valentine_day.png";
	}

	@Override
	public void open() {
		GameEvent event = eventManager.getEvent(eventId);
		// The activation time is divided by 1000 before it is passed, while the end time is passed
		// as the event holds it.
		ValentineWindow.open(getSecondsLeft(), event.getActivationTime() / 1000, event.getTimeEnd());
	}
}
