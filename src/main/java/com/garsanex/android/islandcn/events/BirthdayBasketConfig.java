/*
 * Event handler that publishes the basket event's settings as static fields when the event becomes
 * active, and opens the basket window on a tap. setStatus with status 0 is the only writer, so the
 * window sees the values of the most recently activated basket event. The fields keep those values
 * after the event ends.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.dialogs.BirthdayBasketWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Birthday basket event. The player collects letters (options "key"); options "threshold1" to
 * "threshold3" open the three presents, whose reward tables are options "presentTypes". The basket
 * window reads these from the static fields, which the active event fills; duration is the event's
 * length in seconds.
 */
public class BirthdayBasketConfig extends EventAction implements EventHandler {
	public static String key;
	public static int threshold1;
	public static int threshold2;
	public static int threshold3;
	public static int duration;
	public static ArrayList<String> presentTypes = new ArrayList<String>();

	public BirthdayBasketConfig(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "birthdayBasket";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setStatus(int status) {
		if (status == 0) {
			key = (String) options.get("key");
			threshold1 = CommonUtils.toInt(options.get("threshold1"));
			threshold2 = CommonUtils.toInt(options.get("threshold2"));
			threshold3 = CommonUtils.toInt(options.get("threshold3"));
			// Without a "presentTypes" option the previous list, or the empty initial list, is
			// kept.
			if (options.get("presentTypes") != null) {
				presentTypes = (ArrayList<String>) options.get("presentTypes");
			}
			// When the lookup misses, duration keeps its earlier value.
			GameEvent event = eventManager.getEvent(eventId);
			if (event != null) {
				duration = (int) (event.getTimeEnd() - event.getActivationTime() / 1000);
			}
		}
	}

	@Override
	public String getIconName() {
		return "events/event_birthday_basket.png";
	}

	@Override
	public void open() {
		// The window shows only when the storage registry knows the basket building.
		String building = (String) options.get("building");
		// Example: options with no "building" entry, or with "", open the window for
		// "birthday_basket".
		if (building == null || building.length() == 0) {
			building = "birthday_basket";
		}
		BirthdayBasketWindow.show(building, eventManager.getEvent(eventId).getTimeEnd());
	}
}
