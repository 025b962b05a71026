/*
 * Event handler that rewrites stored building prices while a sale event runs. Status 0 registers
 * one map-loaded listener and applies the cut at once; each later map load applies it again to the
 * settings the storage registry returns. Status 1 or 2 clears the registry and drops the listener.
 * open only posts the shop notification.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Building sale: while active, the buildings named in options "buildings" cost options "discount"
 * percent less and carry it as their "discount" setting, which the shop offers show. Opening the
 * event opens the shop.
 */
public class DiscountHandler extends EventAction implements EventHandler {
	/**
	 * Non-null only between activation and end; it lets a repeated status 0 skip registering a
	 * second listener.
	 */
	private NotificationListener mapLoadedListener;

	public DiscountHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "discount";
	}

	@SuppressWarnings("unchecked")
	private void applyDiscount() {
		ArrayList<String> buildings = (ArrayList<String>) options.get("buildings");
		if (buildings == null || ServiceLocator.getStorageRegistry() == null) {
			return;
		}
		Integer discount = CommonUtils.toInt(options.get("discount"));
		for (String name : buildings) {
			// Names without stored settings, or without a price, are skipped.
			HashMap<String, Object> settings = ServiceLocator.getStorageRegistry().getBuilding(name);
			if (settings == null) {
				continue;
			}
			// The cut is taken from the price kept in origPrice, so applying it again on every map
			// load does not stack; priceType names the field that carries the price.
			if (!settings.containsKey("origPrice")) {
				Integer price1 = CommonUtils.toInt(settings.get("money1"));
				// A building whose money1 is missing or 0 is treated as priced in money2.
				int priceType = (price1 == null || price1 == 0) ? 2 : 1;
				settings.put("origPrice", settings.get(priceType == 1 ? "money1" : "money2"));
				settings.put("priceType", priceType);
			}
			Integer price = CommonUtils.toInt(settings.get("origPrice"));
			if (price != null) {
				int priceType = CommonUtils.toInt(settings.get("priceType"));
				// Example: origPrice 200 with discount 15 gives round(200 * 0.85) = 170, written
				// into money1 or money2 as priceType says.
				settings.put(priceType == 1 ? "money1" : "money2", (int) Math.round(price * (1.0d - (double) discount / 100)));
				settings.put("discount", discount);
			}
		}
	}

	@Override
	public void setStatus(int status) {
		if (status == 0) {
			// GameEvent sets status 0 again once the event is registered, so one listener is kept.
			if (mapLoadedListener == null) {
				mapLoadedListener = new NotificationListener("NotifyMapLoaded") {
					@Override
					public void onNotification(Object from, Object data) {
						applyDiscount();
					}
				};
				NotificationCenter.getInstance().addListener(mapLoadedListener);
			}
			applyDiscount();
		} else if (status == 1 || status == 2) {
			// Reloading the stored settings drops the discounts.
			if (ServiceLocator.getStorageRegistry() != null) {
				ServiceLocator.getStorageRegistry().clear();
			}
			NotificationCenter.getInstance().removeListener(mapLoadedListener);
			// Setting the field to null lets a later status 0 register a fresh listener.
			mapLoadedListener = null;
		}
	}

	@Override
	public String getIconName() {
		return "events/event_discount.png";
	}

	@Override
	public void open() {
		// Posts with no sender and no data; the listener for ActionShowShop opens the shop.
		NotificationCenter.getInstance().postNotification("ActionShowShop", null, null);
	}
}
