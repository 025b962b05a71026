/*
 * When opened, hands the whole options map and the seconds left to the master pack window, so the
 * window decides which packs to show. Status changes are ignored.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.MasterPackWindow;

import java.util.HashMap;

/**
 * Pack offer event: the master pack window shows the packs of the event options.
 */
public class VariousStuffPackHandler extends EventAction implements EventHandler {

	public VariousStuffPackHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "variousStuffPack";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_various_stuff_pack.png";
	}

	@Override
	public void open() {
		// The handler's own options map is passed, not a copy made here.
		MasterPackWindow.showWindow(options, getSecondsLeft());
	}
}
