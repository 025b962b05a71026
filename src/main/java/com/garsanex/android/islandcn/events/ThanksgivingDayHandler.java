/*
 * A Thanksgiving event handler that keeps no state of its own. When opened, it only passes its
 * name string to the message sink, and whatever receives that message does the rest.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Thanksgiving event: opening it sends "thanksgiving_day" to the action dispatcher, which opens
 * the Thanksgiving dialog.
 */
public class ThanksgivingDayHandler extends EventAction implements EventHandler {

	public ThanksgivingDayHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "thanksgiving_day";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_thanksgiving_day.png";
	}

	@Override
	public void open() {
		// The sent string is the same one getName returns.
		ServiceLocator.getMessageSink().send("thanksgiving_day");
	}
}
