/*
 * Ties an event to the purchase manager. While the event has status 0 the handler is registered as
 * a purchase listener, and opening the event shows the store update dialog with the seconds left.
 * A purchase of the one matching product id completes the event through the event manager.
 * Purchases that start or fail are ignored.
 */
package com.garsanex.android.islandcn.events;

import com.garsanex.android.islandcn.billing.PurchaseManager;
import com.garsanex.android.islandcn.dialogs.StoreUpdateDialog;

import java.util.HashMap;

/**
 * Store update offer: shows the update dialog with the time left until the event ends, and
 * completes the event when the bonus pack the dialog sells is bought.
 */
public class StoreUpdateHandler extends EventAction implements EventHandler, PurchaseManager.PurchaseListener {

	public StoreUpdateHandler(int _eventId, HashMap<String, Object> _options) {
		super(_eventId, _options);
	}

	@Override
	public String getName() {
		return "storeUpdate";
	}

	@Override
	public void setStatus(int status) {
		// Listens for the pack only while the event is active; status 0 comes twice for a new
		// event, so the listener is removed before it is added.
		if (status == 0) {
			PurchaseManager.getInstance().removeListener(this);
			PurchaseManager.getInstance().addListener(this);
		} else if (status == 1 || status == 2) {
			// Statuses 1 and 2 unregister the listener; any other status leaves the registration
			// as it is.
			PurchaseManager.getInstance().removeListener(this);
		}
	}

	@Override
	public String getIconName() {
		return "events/event_store_update.png";
	}

	@Override
	public void open() {
		StoreUpdateDialog.show(getSecondsLeft());
	}

	/**
	 * Nothing happens when a purchase starts or fails; only a finished purchase can complete the
	 * event.
	 */
	@Override
	public void onPurchaseStarted(String sku) {
	}

	@Override
	public void onPurchaseFailed() {
	}

	@Override
	public void onPurchased(String sku, String orderId, long purchaseTime, String developerPayload, String purchaseToken, String signature) {
		// The pack's contents come from its purchases entry; other products are ignored here.
		if (sku.equals("com.elravo.islandhd.bonuspack1")) {
			eventManager.complete(eventId);
		}
	}
}
