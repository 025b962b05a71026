/*
 * A Christmas event handler that keeps no state and ignores status changes. When opened, its only
 * work is to send the string "xmas" to the message sink.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Christmas event: opening it sends "xmas" to the action dispatcher, which opens the Christmas
 * event dialog.
 */
public class XmasHandler extends EventAction implements EventHandler {

	public XmasHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "xmas";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_xmas.png";
	}

	@Override
	public void open() {
		// The sent string is the same one getName returns.
		ServiceLocator.getMessageSink().send("xmas");
	}
}
