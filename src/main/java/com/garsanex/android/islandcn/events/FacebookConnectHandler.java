/*
 * Event handler that keeps no state across status changes; each tap builds the connect dialog from
 * getSecondsLeft and the live options map.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.dialogs.FacebookEventDialog;

import java.util.HashMap;

/**
 * Facebook connect event: opens its dialog with the time left and the event options.
 */
public class FacebookConnectHandler extends EventAction implements EventHandler {

	public FacebookConnectHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "facebookConnect";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_facebook_connect.png";
	}

	@Override
	public void open() {
		// The time left is read at tap time, so each opening shows a fresh countdown.
		FacebookEventDialog.show(getSecondsLeft(), options);
	}
}
