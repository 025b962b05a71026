/*
 * Opens the tutorial finish window with three amounts that are read from the event options on
 * every open. Changed options therefore show without the event being restarted, and status changes
 * do nothing.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.dialogs.TutorFinishDialog;

import java.util.HashMap;

/**
 * Tutorial event: shows the tutorial-finish window with the award of options "money1", "money2"
 * and "exp".
 */
public class TutorialHandler extends EventAction implements EventHandler {

	public TutorialHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "tutorial";
	}

	@Override
	public void setStatus(int status) {
		// Nothing starts or stops with the status; the window reads the event when it opens.
	}

	@Override
	public String getIconName() {
		return "events/event_tutorial.png";
	}

	@Override
	public void open() {
		// Each value is converted with CommonUtils.toInt and passed in the order money1, money2,
		// exp.
		TutorFinishDialog.show(CommonUtils.toInt(options.get("money1")), CommonUtils.toInt(options.get("money2")), CommonUtils.toInt(options.get("exp")));
	}
}
