/*
 * Event handler for Halloween that holds no state; each tap sends the plain message "halloween"
 * through the message sink from the service locator, and the options map is never read.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Halloween event: opening it sends "halloween" to the action dispatcher, where the Halloween
 * trigger is registered.
 */
public class HalloweenHandler extends EventAction implements EventHandler {

	public HalloweenHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "halloween";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_halloween.png";
	}

	@Override
	public void open() {
		// No options and no time left are passed; the receiver gets only the string.
		ServiceLocator.getMessageSink().send("halloween");
	}
}
