/*
 * Event handler that sells discounted resource packs. Status 0 registers the pack-bought listener
 * and status 1 or 2 removes it. On a purchase the listener grants each resource through the
 * session info, lets DiscountPackGroup take one of that pack out of the options map, and posts the
 * updated map so the open dialog redraws.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.DiscountPackGroup;
import com.garsanex.android.islandcn.dialogs.ResourcesDiscountDialog;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resource packs at a discount: the dialog lists options "packs"; its ignore button asks before
 * the event is dropped.
 */
public class ResourcesDiscountHandler extends EventAction implements EventHandler {

	/**
	 * A pack bought in the pack window of this event's list: its resources are granted, one of the
	 * pack is used up, and the open list shows what is left.
	 */
	private NotificationListener packBoughtListener = new NotificationListener("NotifyResourcesPackBought") {
		@Override
		public void onNotification(Object sender, Object data) {
			// The sender carries the event id, so a purchase posted for another event's list is
			// skipped.
			if (CommonUtils.toInt(sender) != eventId) {
				return;
			}
			HashMap<String, Object> pack = (HashMap<String, Object>) data;
			for (HashMap<String, Object> res : (ArrayList<HashMap<String, Object>>) pack.get("resources")) {
				ServiceLocator.getSessionInfo().applyReward(res);
			}
			// The group is rebuilt from options, changed and written back, so options keeps
			// holding the current pack state.
			DiscountPackGroup group = new DiscountPackGroup(options);
			group.consumePack((String) pack.get("id"));
			group.writeTo(options);
			// The event id goes as the sender, matching the id the dialog was opened with.
			NotificationCenter.getInstance().postNotification("ActionUpdateResourcesDiscountWindow", eventId, options);
		}
	};

	public ResourcesDiscountHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "resourcesDiscount";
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
		return "events/event_resources_discount.png";
	}

	@Override
	public void open() {
		ResourcesDiscountDialog.show(new ResourcesDiscountDialog.ActionCallback() {
			@Override
			public void execute() {
				// The dialog's ignore action runs the inherited warning and does not drop the
				// event itself.
				showIgnoreWarning();
			}
		}, options, eventId);
	}
}
