/*
 * Event handler that tags the region price entries from the grid state with the event's discount.
 * Status 0 applies the tag and registers one map-loaded listener that applies it again after each
 * load. Status 1 or 2 drops the listener and strips the tag from every entry. open reads the same
 * percent for the sale window.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.dialogs.SuperSaleDialog;
import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

/**
 * Region sale: while active, every region priced in money2 carries options "discount" as its
 * "discount" entry, which the region offers of the shop read. The sale window shows the percent
 * and the time left.
 */
public class RegionDiscountHandler extends EventAction implements EventHandler {
	/**
	 * Non-null only while the event is active, so the registration in setStatus happens once.
	 */
	private NotificationListener mapLoadedListener;

	public RegionDiscountHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "regionDiscount";
	}

	private int getDiscount() {
		return CommonUtils.toInt(options.get("discount"));
	}

	// With discount null the entries lose their "discount" key again.
	@SuppressWarnings("unchecked")
	private void applyDiscount(Integer discount) {
		GridState regions = ServiceLocator.getGridState();
		// Before the grid state or its region list exists there is nothing to tag.
		if (regions == null || regions.getRegions() == null) {
			return;
		}
		for (Object entry : regions.getRegions()) {
			HashMap<String, Object> cost = (HashMap<String, Object>) entry;
			if (discount == null) {
				cost.remove("discount");
			} else if (cost.get("money2") != null) {
				cost.put("discount", discount);
			}
		}
	}

	@Override
	public void setStatus(int status) {
		if (status == 0) {
			// GameEvent sets status 0 again once the event is registered, so one listener is kept.
			if (mapLoadedListener == null) {
				// The regions are read again on every map load, so the discount is applied again too.
				mapLoadedListener = new NotificationListener("NotifyMapLoaded") {
					@Override
					public void onNotification(Object from, Object data) {
						applyDiscount(getDiscount());
					}
				};
				NotificationCenter.getInstance().addListener(mapLoadedListener);
			}
			applyDiscount(getDiscount());
		} else if (status == 1 || status == 2) {
			// The listener is removed before the tags are stripped, so no later map load adds them
			// back.
			NotificationCenter.getInstance().removeListener(mapLoadedListener);
			mapLoadedListener = null;
			applyDiscount(null);
		}
	}

	@Override
	public String getIconName() {
		return "events/event_region_discount.png";
	}

	@Override
	public void open() {
		SuperSaleDialog.show(getDiscount(), getSecondsLeft());
	}
}
