/*
 * Event handler for the Christmas building event: open passes only the seconds left to the stage
 * window, and status changes do nothing, so nothing has to be undone when the event ends.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.ChristmasBuildingWindow;

import java.util.HashMap;

/**
 * Christmas building event: opens the stage window, which reads the event's times itself.
 */
public class ChristmasBuildingHandler extends EventAction implements EventHandler {

	public ChristmasBuildingHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "christmasBuilding";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_christmas_building.png";
	}

	@Override
	public void open() {
		// Nothing from the options map is passed to the window.
		ChristmasBuildingWindow.show(getSecondsLeft());
	}
}
