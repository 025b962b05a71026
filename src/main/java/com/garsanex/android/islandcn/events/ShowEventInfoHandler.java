/*
 * Event handler that only shows text: open puts options "title" and "text" into an alert with an
 * OK button and no callback, and status changes keep no state.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;

import java.util.HashMap;

/**
 * Information event: shows the options "title" and "text" in an alert.
 */
public class ShowEventInfoHandler extends EventAction implements EventHandler {

	public ShowEventInfoHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "showEventInfo";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_info.png";
	}

	@Override
	public void open() {
		// A missing title or text reaches the alert as null.
		AlertDialogHelper.show((String) options.get("title"), (String) options.get("text"), IslandGameManager.localizeId(R.string.buttonOkText), null);
	}
}
