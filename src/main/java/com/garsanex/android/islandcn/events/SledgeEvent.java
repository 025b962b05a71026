/*
 * Copies the event's options into static fields when the event gets status 0, and opens the sledge
 * window for a building with the event's end time. Because the fields are static, they hold the
 * values of the last event that received status 0. Values from an earlier event stay until another
 * activation overwrites them.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.dialogs.SledgeWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sledge event. The player collects options "itemKey"; reaching "firstTier", "secondTier" and
 * "thirdTier" opens the three presents, whose reward tables are options "presentIds". The sledge
 * window reads these from the static fields, which the active event fills; duration is the
 * event's length in seconds.
 */
public class SledgeEvent extends EventAction implements EventHandler {
	public static String itemKey;
	public static int firstTier;
	public static int secondTier;
	public static int thirdTier;
	public static int duration;
	public static ArrayList<String> presentIds = new ArrayList<String>();

	public SledgeEvent(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "sledge";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setStatus(int status) {
		// Only status 0 loads the options; every other status leaves the static values as they
		// were.
		if (status == 0) {
			itemKey = (String) options.get("itemKey");
			firstTier = CommonUtils.toInt(options.get("firstTier"));
			secondTier = CommonUtils.toInt(options.get("secondTier"));
			thirdTier = CommonUtils.toInt(options.get("thirdTier"));
			// Without a "presentIds" option, the previous list or the initial empty list is kept.
			if (options.get("presentIds") != null) {
				presentIds = (ArrayList<String>) options.get("presentIds");
			}
			GameEvent event = eventManager.getEvent(eventId);
			// When the event manager does not know this id, duration keeps its earlier value.
			if (event != null) {
				duration = (int) (event.getTimeEnd() - event.getActivationTime() / 1000);
			}
		}
	}

	@Override
	public String getIconName() {
		return "events/event_sledge.png";
	}

	@Override
	public void open() {
		// The window shows only when the storage registry knows the sledge building.
		String building = (String) options.get("building");
		// A missing or empty "building" option falls back to the default building id.
		if (building == null || building.length() == 0) {
			building = "sledge_building";
		}
		SledgeWindow.show(building, eventManager.getEvent(eventId).getTimeEnd());
	}
}
