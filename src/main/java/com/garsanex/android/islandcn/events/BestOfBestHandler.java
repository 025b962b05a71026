/*
 * Event handler for the best-of-best event: open passes the whole options map, which nothing here
 * reads, to the best-of-best window, and status changes keep no state.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.BestOfBestWindow;

import java.util.HashMap;

/**
 * Best of best: the window shows the event options.
 */
public class BestOfBestHandler extends EventAction implements EventHandler {

	public BestOfBestHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "bestOfBest";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_best_of_best.png";
	}

	@Override
	public void open() {
		// The window gets the live options map; no copy is made here.
		BestOfBestWindow.show(options);
	}
}
