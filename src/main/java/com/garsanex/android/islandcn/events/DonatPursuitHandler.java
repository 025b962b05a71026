/*
 * Event handler that records chests bought in the pack window and shows the donation pursuit
 * dialog. The pack-bought listener is registered on status 0 and removed on status 1 or 2, so
 * purchases count only while the event runs. Each purchase appends the chest id to the "bought"
 * list inside the options map that the dialog receives.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.dialogs.DonatPursuitDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Donation pursuit: the dialog lists the chests of the options "chests" for the event resource.
 */
public class DonatPursuitHandler extends EventAction implements EventHandler {

	/**
	 * A chest taken in the pack window is kept in the options under "bought", and the open
	 * window shows it as taken.
	 */
	private NotificationListener packBoughtListener = new NotificationListener("NotifyDonatPursuitPackBought") {
		@Override
		public void onNotification(Object sender, Object data) {
			// The list is created on the first purchase and put back into options, so later
			// purchases and the dialog find it.
			ArrayList<Integer> bought = (ArrayList<Integer>) options.get("bought");
			if (bought == null) {
				bought = new ArrayList<Integer>();
			}
			bought.add(CommonUtils.toInt(((HashMap<String, Object>) data).get("id")));
			options.put("bought", bought);
			// The whole options map travels as data, so an open window can redraw from the updated
			// "bought" list.
			NotificationCenter.getInstance().postNotification("ActionUpdateDonatPursuitWindow", null, options);
		}
	};

	public DonatPursuitHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "donatPursuit";
	}

	@Override
	public void setStatus(int status) {
		if (status == 0) {
			NotificationCenter.getInstance().addListener(packBoughtListener);
		} else if (status == 1 || status == 2) {
			NotificationCenter.getInstance().removeListener(packBoughtListener);
		}
	}

	@Override
	public String getIconName() {
		return "events/event_donat_pursuit.png";
	}

	@Override
	public void open() {
		DonatPursuitDialog.show(getSecondsLeft(), options);
	}
}
